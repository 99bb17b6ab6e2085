/*
 * Channel assignment problem for SAN: APs are nodes, link weights give interference between pairs,
 * and energy is the total weight between APs sharing a channel. Only manageable APs are moved by
 * perturb: those with an IP address, in the band of the channel bag, and not locked. perturb saves
 * all their channels first, so restoreState undoes exactly the last move. Other APs keep their
 * channels but still count in energy.
 */
package com.selrario.cldc.san;

import java.util.Vector;

public class APSanGraph extends Graph implements SANGraph
{
  /**
   * Channel of each manageable AP at the last saveState, index-aligned with manageableAPs.
   */
  int[] lastchannels;
  int channels;
  int[] channelbag;

  Vector manageableAPs;
  int manageables_size;
  Vector locked_aps;
  
  public APSanGraph(AP[] aps, Vector locked_aps, int[] channelbag)
  {
    super(aps.length);
    this.channels = channelbag.length;
    this.channelbag = channelbag;
    this.locked_aps = locked_aps;
    setNodes(aps);
    size = aps.length;
    
    manageableAPs = new Vector();
    
    for(int i = 0;i<size;i++)
    {
      AP ap = aps[i];
      
      // Without an IP an AP cannot be matched against locked_aps.
      if(ap.getIPAddress() != null && inBand(ap) && !isLocked(ap))
        manageableAPs.addElement(ap);
    }
    
    manageables_size = manageableAPs.size();
    lastchannels = new int[manageables_size];
  }


  private boolean inBand(AP ap)
  {
    return ap.getBand().equals( currentBand());
  }
  
  public String currentBand()
  {
    return AP.getBand(channelbag);
  }
  
  public boolean isLocked(AP ap)
  {
    // locked_aps holds IP address strings, not AP objects.
    return locked_aps.contains( ap.getIPAddress());
  }
  
  public boolean isManageable(AP ap)
  {
    return manageableAPs.contains(ap);
  }
  
  public AP getAP(int index)
  {
    return (AP) nodes[index];
  }
  
  public float energy() throws EnergyCalculationException
  {
    float energy = 0.0f;
    
    for(int i = 0;i<size;i++)
      for(int j = 0;j<size;j++)
        if(i!=j && 0.0f!=graph[i][j])
        {
          AP ap1 = (AP) getNode(i);
          AP ap2 = (AP) getNode(j);
          
          if(ap1.getChannel() == ap2.getChannel())
            energy += graph[i][j];
        }
    
    return energy;
  }

  public void init() throws GraphInitFailureException
  {
    // perturb calls rand.nextInt(manageables_size), which throws IllegalArgumentException for
    // zero, so callers must run init first.
    if ( 0 == manageables_size )
      throw new GraphInitFailureException();
  }

  public void perturb() throws Exception
  {
    saveState();
    
    int index = rand.nextInt(manageables_size);
    AP ap = ((AP)manageableAPs.elementAt(index));
    // The random channel may equal the current one, leaving energy unchanged.
    ap.setChannel( channelbag[rand.nextInt(channels)]);
  }
  
  private void saveState() throws Exception
  {
    for(int i = 0;i<manageables_size;i++)
      lastchannels[i] = ((AP)manageableAPs.elementAt(i)).getChannel();
  }
  
  public void restoreState() throws Exception
  {
    for(int i = 0;i<manageables_size;i++)
      ((AP)manageableAPs.elementAt(i)).setChannel(lastchannels[i]);
  }

  public void dump()
  {
    for(int i =0;i<size;i++)
    {
      StringBuffer sb = new StringBuffer( getAP(i).getMACAddress() + ": ");
      for(int j = 0;j<size;j++)
      {
        if(graph[i][j] > 0.0f) sb = sb.append("    " +  getAP(j).getMACAddress());
      }
    }
  }
}
