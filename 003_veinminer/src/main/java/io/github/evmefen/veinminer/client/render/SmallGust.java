/*
 * Declares an empty package-private class with no members.
 */
package io.github.evmefen.veinminer.client.render;

final class SmallGust {
}
