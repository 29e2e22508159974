/*
 * A NodeList that holds one node, used to pass the document element to code that expects a node
 * list. getLength is fixed at 1, and index 0 returns the constructor's node.
 */
package com.garletia.modules.cryptography.internal.xml;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SingleNodeSet implements NodeList
{

    Set<Node> nodes = new HashSet<>();

    public SingleNodeSet(Node node)
    {
        nodes.add(node);
    }

    @Override
    public Node item(int index)
    {
        if (index > 0)
            throw new RuntimeException("Out of range");
        return (Node) nodes.toArray()[0];
    }

    @Override
    public int getLength()
    {
        return 1;
    }
}
