/*
 * Copies the items of a DOM NodeList or NamedNodeMap into a Java List in index order, so callers
 * can use streams on them. Both overloads share one loop that reads item i for i from 0 to length
 * minus one.
 */
package com.garletia.modules.cryptography.internal.xml;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListUtils
{

    public static List<Node> toList(NodeList list)
    {
        return collectInList(index -> list.item(index), list.getLength());
    }

    public static List<Node> toList(NamedNodeMap list)
    {
        return collectInList(index -> list.item(index), list.getLength());
    }

    /**
     * The length is read once, and the result is a separate list that does not follow later DOM
     * changes. A count of 0 gives an empty list.
     */
    private static List<Node> collectInList(Function<Integer, Node> nodeSupplier, int nodeCount)
    {
        LinkedList<Node> convertedList = new LinkedList<>();

        for (int i = 0; i < nodeCount; i++)
        {
            convertedList.addLast(nodeSupplier.apply(i));
        }

        return convertedList;
    }

}
