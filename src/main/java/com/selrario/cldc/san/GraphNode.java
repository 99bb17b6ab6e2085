/*
 * Base for graph nodes: holds the node's position in its graph and a used flag, which setIndex
 * clears.
 */
package com.selrario.cldc.san;

abstract public class GraphNode
{
  int index;
  boolean used;
  
  public void setIndex(int index)
  {
    this.index = index;
    this.used = false;
  }

  public int getIndex()
  {
    return index;
  }
  
  public boolean inUse()
  {
    return used;
  }
  
  public void used()
  {
    this.used = true;
  }
}
