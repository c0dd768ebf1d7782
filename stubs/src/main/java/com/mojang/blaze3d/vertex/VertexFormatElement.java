// Stand-in for blaze3d's VertexFormatElement: one attribute of a vertex (its index, component
// count, GL type and byte offset).
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int index, int count, int type, int offset) {
}
