/*
 * Lets hooks that receive a block view check whether it is a copy's view and, if so, reach the
 * Copy behind it.
 */
package io.github.evmefen.blocklook;

// a block view that renders a copy: lets a lighting or compat hook tell a copy's view from the
// level, and reach the copy behind it.
interface LookView {
    Copy lookCopy();
}
