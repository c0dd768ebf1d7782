// Stand-in for blaze3d's VertexFormat: named vertex attributes and the size of a vertex.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> names, List<VertexFormatElement> elements, int vertexSize) {
    public String getElementName(VertexFormatElement element) {
        return names.get(elements.indexOf(element));
    }
}
