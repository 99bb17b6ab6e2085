/*
 * Runs simulated annealing against any SANGraph using only energy, perturb and restoreState, and
 * reports failures as SanComputationException.
 */
package com.selrario.cldc.san;

import java.util.Random;

/**
 * Simulated annealing over a SANGraph: the temperature starts at tempstart and is
 * multiplied by alpha after each round of metropolissteps perturbations.
 */
public class SAN
{
  float alpha;
  float tempstart;
  float tempend;
  int steps;
  int metropolissteps;
  
  boolean debug = false;
  
  public SAN(float alpha, int steps, float tempstart, float tempend, int metropolissteps)
  {
    this.alpha = alpha;
    this.steps = steps;
    this.tempstart = tempstart;
    this.tempend = tempend;
    this.metropolissteps = metropolissteps;
  }
  
  public void run(SANGraph gr) throws SanComputationException
  {
    int counter = 0;
    float e_new, e_old;
    Random rand = new Random();
    float cur_t = tempstart;
    
    try
    {
      e_old = e_new = gr.energy();
      
      // The zero-energy test runs only between rounds, on the last energy computed; with tempstart
      // 10, alpha 0.9 and tempend 1 at most 22 rounds run, since 10*0.9^22 is about 0.985.
      while((counter < steps) && ( cur_t > tempend) && (e_new > 0.0f))
      {
        for(int i = 0;i < metropolissteps; i++)
        {
          gr.perturb();
          e_new = gr.energy();
          if(e_new < e_old) e_old = e_new;
          else
          {
            // A worse state is kept with probability exp((e_old-e_new)/T); e.g. e_old 1, e_new 2,
            // T 0.5 gives about 0.135. Equal energy gives exp(0)=1, so it is always kept.
            if(rand.nextFloat() >= (float) Math.exp((double) (e_old - e_new)/cur_t)) gr.restoreState();
            else e_old = e_new;
          }
        }
        
        cur_t *= alpha;
        counter++;
      }
    }
    catch ( Exception e) { throw new SanComputationException( e.toString()); }
  }
}
