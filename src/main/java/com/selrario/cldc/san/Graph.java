/*
 * Base for weighted directed graphs: a size-by-size float matrix of link weights plus a node
 * array, with a time-seeded Random that subclasses share. setLink and getLink are directional, so
 * graph[a][b] and graph[b][a] are independent entries.
 */
package com.selrario.cldc.san;

import java.util.Random;

abstract public class Graph
{
  int size;
  float graph[][];
  GraphNode[] nodes;
  Random rand = new Random(System.currentTimeMillis());
  
  protected Graph()
  {
    super();
  }
  
  public Graph(int gsize)
  {
    this();
    graph = new float[gsize][gsize];
    nodes = new GraphNode[gsize];
    size = gsize;
  }
  
  /**
   * Each node is stored at its array position, and setIndex also clears its used flag; new_nodes
   * must not be longer than the graph size.
   */
  public void setNodes(GraphNode[] new_nodes)
  {
    for(int i = 0;i<new_nodes.length;i++)
    {
      nodes[i] = new_nodes[i];
      nodes[i].setIndex(i);
    }
  }
  
  public int size()
  {
    return size;
  }
  
  public void setLink(int nodeA, int nodeB, float weight)
  {
    graph[nodeA][nodeB] = weight;    
  }
  
  public float getLink(int nodeA, int nodeB)
  {
    return graph[nodeA][nodeB];
  }

  public GraphNode getNode(int node)
  {
    return nodes[node];
  }
  
  /**
   * Marks the first free node as used and returns its index, or -1 once every node is taken.
   */
  public int getNextUnusedNode()
  {
    for(int i = 0;i<size;i++)
    {
      GraphNode gn = nodes[i];
      
      if(!gn.inUse())
      {
        gn.used();
        return i;
      }
    }
    
    return -1;
  }
  
  abstract public void init() throws GraphInitFailureException;
}
