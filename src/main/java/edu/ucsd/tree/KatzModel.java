package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/******************************************************************************
 * KatzModel, standard backoff.
*******************************************************************************/
public class KatzModel extends GramModel {

	/**
	 *  c'tor: if no file is given, an empty model is created.
	 *  It is also unusual that the backoff type is not STANDARD
	 */
	public KatzModel ( int modelDepth, BackoffType backoffType ) {
		super ( modelDepth, backoffType );
		// Any backoff type is accepted; one other than STANDARD only triggers a warning.
		if ( ! backoffType.equals ( BackoffType.STANDARD )) {
			Print.warning ("It is unusual that Katz is modeled with: " + backoffType.toString() + " backoff.");
		}
	}
	
	/**
	 *  c'tor for reading in the statistics.
	 */
	public KatzModel ( String filename ) {
		super ( filename );
		if ( ! m_backoffType.equals ( BackoffType.STANDARD )) {
			Print.warning ("It is unusual that Katz is modeled with: " + m_backoffType.toString() + " backoff.");
		}
	}

	/** Turn the n-gram statistics into probabilities,
	 *  based on Katz smoothing method.
	 *  See S.Katz: ``Estimation of probabilities from sparse data for
	 *  the language model component of a speech recognizer''
	 *  IEEE Transactions on Acoustics, Speech and Signal Processing,
	 *  35(3):400-401, 1987
	 * 
	 *  @param k (threshold)
	 */
	public void transform2KatzModel ( int k ) {
	   // A capacity of size/0.75+1 keeps the table under the default load factor, so filling it
	   // never rehashes.
	   m_probabilities = new Hashtable < Word, ProbabilityNode > 
	      ( (int) (1.3333333333333333 * m_statistics.size() ) + 1 );
	   // Counts below l go through the smoothed table, and larger ones use plain relative
	   // frequency; for k=2, l=10.
	   int l = 4 * k + 2;
	   int[] n = new int[l];
	   // let's count the total of counts:
	   double total = 0.0;
       for(int i=0; i<l; i++) n[i] = 0;
	   Enumeration < Word > e = m_statistics.keys();
	   while ( e.hasMoreElements () ) {
	 	  Word w = e.nextElement();
	 	  StatisticsNode sn = ( StatisticsNode ) m_statistics.get ( w );
	   	  total += sn.m_fcount;
	   	  // Counts are truncated to int for the histogram, so n[0] counts entries whose count is
	   	  // below 1.
	   	  if ( sn.m_fcount < l )
	   	  	n[(int)sn.m_fcount]++;
	   }

 	   float[] prob = new float[l];
 	   boolean isValid = getKatz( n, prob, k, total);

	   // A failing unigram table ends the program, while a failing context at higher levels only
	   // drops that context.
	   if(!isValid){
	      Print.error("Smoothing error with unigram...");
	      End.exit();
	   }
	   //
	   if( n[0] <= 0)
	   {
	       // With no zero-count words the reserved mass has nowhere to go, so seen probabilities
	       // and the frequency normaliser are scaled by 1/(1-prob[0]). Otherwise prob[0] is split
	       // evenly among the n[0] zero-count words.
	       total *= 1.0-prob[0];
	       //let's normalize probabilities of existing unigrams:
	       for (int i=1; i<l; i++)
	       {
		  prob[i] /= (1.0-prob[0]);
	       }
	   }
	   else
	   {
	      // distribute prob[0] equally between them:
	       prob[0] /= (float) n[0];
	   }

	   e = m_statistics.keys();
	   while ( e.hasMoreElements () ) {
	 	  Word w = e.nextElement();
	 	  StatisticsNode sn = ( StatisticsNode ) m_statistics.get ( w );
	 	  ProbabilityNode pn = new ProbabilityNode ();
	   	  if ( sn.m_fcount < l )
	   	  	pn.m_fprobability = prob[ ( int) sn.m_fcount ];
	      else
	         pn.m_fprobability = ( float ) ( sn.m_fcount / total );
	 	  m_probabilities.put ( w, pn );
	   }
	   // Contexts are smoothed level by level, after the unigram table exists, because katz reads
	   // back-off values from m_probabilities and from shorter histories through getProbability.
	   for ( int level = 1; level < m_nmodelDepth; level++ ) {
		   LinkedList < Task > list = new LinkedList < Task > ();
		   createListOfTasks ( list, level, null, m_statistics, m_probabilities );
		   while ( ! list.isEmpty () ) {
		   	  Task task = ( Task ) list.removeFirst ();
		      katz ( task.m_statisticsNode, task.m_probabilityNode, task.m_history, k);
		   }
	   }
	}

	/** Turn the n-gram statistics into probabilities,
	 *  based on Katz2 smoothing method.
	 *  @param k (threshold)
	 */
	public void transform2Katz2Model ( int k ) {
	   m_probabilities = new Hashtable < Word, ProbabilityNode > 
	      ( (int) (1.3333333333333333 * m_statistics.size() ) + 1 );

	   int l = 4 * k + 2;
	   int[] n = new int[l];
	   
	   // let's count the total of counts:
	   double total = 0.0;

       for(int i=0; i<l; i++) n[i] = 0;

	   Enumeration < Word > e = m_statistics.keys();
	   while ( e.hasMoreElements () ) {
	 	  Word w = e.nextElement();
	 	  StatisticsNode sn = ( StatisticsNode ) m_statistics.get ( w );
	   	  total += sn.m_fcount;
	   	  if ( sn.m_fcount < l )
	   	  	n[(int)sn.m_fcount]++;
	   }

 	   float[] prob = new float[l];
 	   boolean isValid = getKatz2( n, prob, k, total);

	   if(!isValid){
	      Print.error("Smoothing error with unigram...");
	      End.exit();
	   }
	   // normalize:
	   if( n[0] > 0)
	   {
		   // Without zero-count words prob[0] is left unused, and unlike transform2KatzModel the
		   // seen probabilities are not renormalised.
		   prob[0] /= (float) n[0];
	   }

	   e = m_statistics.keys();
	   while ( e.hasMoreElements () ) {
	 	  Word w = e.nextElement();
	 	  StatisticsNode sn = ( StatisticsNode ) m_statistics.get ( w );
	 	  ProbabilityNode pn = new ProbabilityNode ();
	   	  if ( sn.m_fcount < l )
	   	  	pn.m_fprobability = prob[ ( int) sn.m_fcount ];
	      else
	         pn.m_fprobability = ( float ) ( sn.m_fcount / total );
	 	  m_probabilities.put ( w, pn );
	   }
	   for ( int level = 1; level < m_nmodelDepth; level++ ) {
		   LinkedList < Task > list = new LinkedList < Task > ();
		   createListOfTasks ( list, level, null, m_statistics, m_probabilities );
		   while ( ! list.isEmpty () ) {
		   	  Task task = ( Task ) list.removeFirst ();
		      katz2 ( task.m_statisticsNode, task.m_probabilityNode, task.m_history, k);
		   }
	   }
	}

	/** Turn the n-gram statistics into probabilities,
	 *  based on Katz smoothing method.
	 *  
	 * @param counts
	 * @param probs
	 * @param history
	 * @param k
	 */
	private void katz ( StatisticsNode counts, ProbabilityNode probs, Word[] history, int k) {
	   // let's extract backoff history:
	   Word[] backoffHistory = ( Word[] ) null;
	   // The back-off history drops history[0]. A one-word history backs off to the unigram table.
	   if ( history.length > 1 ) {
	 	  backoffHistory = new Word[history.length - 1];
	 	  for ( int i = 0; i < backoffHistory.length; i ++ ) {
	 	  	backoffHistory[i] = history[i + 1];
	 	  }
	   }
	   int l = 4 * k + 2;
	   int[] n = new int[l];
	   
	   // let's count the total of counts:
	   double total = 0.0;

	   Enumeration < Word > e = counts.m_nextGram.keys();
	   while ( e.hasMoreElements () ) {
	 	  Word w = e.nextElement();
	 	  StatisticsNode sn = ( StatisticsNode ) counts.m_nextGram.get ( w );
   	      total += sn.m_fcount;
	   	  if ( sn.m_fcount < l )
	   	  	n[(int) sn.m_fcount]++;
	   }
 	   float[] prob = new float[l];
 	   boolean isValidContext = getKatz( n, prob, k, total); 

	   if ( isValidContext ) {
		   probs.m_nextGram = new Hashtable < Word, ProbabilityNode > 
		      ( (int) (1.3333333333333333 * counts.m_nextGram.size () ) + 1 );
		   // present sums the discounted probabilities of seen successors; backoffPresent sums
		   // what the shorter history gives those same successors.
		   float present = 0.0f;
		   float backoffPresent = 0.0f;
	       e = counts.m_nextGram.keys();
		   while ( e.hasMoreElements() ) {
		 	  Word w = e.nextElement();
		 	  StatisticsNode sn = ( StatisticsNode ) counts.m_nextGram.get ( w );
		 	  ProbabilityNode pn = new ProbabilityNode ();
		   	  if ( sn.m_fcount < l )
		   	  	pn.m_fprobability = prob[ ( int) sn.m_fcount ];
		      else
		         pn.m_fprobability = ( float ) ( sn.m_fcount / total );
		   	  probs.m_nextGram.put ( w, pn );
		 	  present += pn.m_fprobability;
		 	  if ( backoffHistory == null ) {
		 	  	backoffPresent += ( ( ProbabilityNode ) m_probabilities.get ( w ) ).m_fprobability;
		 	  } 
		 	  else {
		 	  	backoffPresent += getProbability ( backoffHistory, w );
		 	  }
		   }
           // Seen mass plus the reserved prob[0] should be 1; a gap above 1e-4 is only reported.
           if(Math.abs(1.0f - prob[0] - present) > 0.0001)
           {
              Print.warning("Total probability assigned is: "+
              		Float.toString(prob[0]+present));
           }
		   // The back-off weight is the mass left unassigned here divided by the back-off mass of
		   // successors not seen here, so backed-off values add up to that leftover.
		   probs.m_fnextBackoffProbability = (1.0f-present) / (1.0f-backoffPresent);
	   	}
	   else {
	   	// A rejected context keeps no successor table of its own.
	   	probs.m_nextGram = null;
	   }
	}

	/** Turn the n-gram statistics into probabilities,
	 *  based on Katz smoothing method.
	 *  
	 * @param counts
	 * @param probs
	 * @param history
	 * @param k
	 */
	private void katz2 ( StatisticsNode counts, ProbabilityNode probs, Word[] history, int k) {
	   // let's extract backoff history:
	   Word[] backoffHistory = ( Word[] ) null;
	   if ( history.length > 1 ) {
	 	  backoffHistory = new Word[history.length - 1];
	 	  for ( int i = 0; i < backoffHistory.length; i ++ ) {
	 	  	backoffHistory[i] = history[i + 1];
	 	  }
	   }
	   // let's count the total of counts:
	   int l = 4 * k + 2;
	   int[] n = new int[l];
	   // total is an int here, unlike the double used in katz.
	   int total = 0;
       for(int i=0; i<l; i++) n[i] = 0;

	   Enumeration < Word > e = counts.m_nextGram.keys();
	   while ( e.hasMoreElements () ) {
	 	  Word w = e.nextElement();
	 	  StatisticsNode sn = ( StatisticsNode ) counts.m_nextGram.get ( w );
   	      total += sn.m_fcount;
	   	  if ( sn.m_fcount < l )
	   	  	n[(int) sn.m_fcount]++;
	   }
 	  float[] prob = new float[l];
 	   boolean isValidContext = getKatz2( n, prob, k, total); 

	   if ( isValidContext ) {
		   probs.m_nextGram = new Hashtable < Word, ProbabilityNode > 
		      ( (int) (1.3333333333333333 * counts.m_nextGram.size () ) + 1 );
		   float present = 0.0f;
		   float backoffPresent = 0.0f;
	       e = counts.m_nextGram.keys();
		   while ( e.hasMoreElements() ) {
		 	  Word w = e.nextElement();
		 	  StatisticsNode sn = ( StatisticsNode ) counts.m_nextGram.get ( w );
		 	  ProbabilityNode pn = new ProbabilityNode ();
		   	  if ( sn.m_fcount < l )
		   	  	pn.m_fprobability = prob[ ( int) sn.m_fcount ];
		      else
		         pn.m_fprobability = ( float ) ( sn.m_fcount / total );
		   	  probs.m_nextGram.put ( w, pn );
		 	  present += pn.m_fprobability;
		 	  if ( backoffHistory == null ) {
		 	  	backoffPresent += ( ( ProbabilityNode ) m_probabilities.get ( w ) ).m_fprobability;
		 	  } 
		 	  else {
		 	  	backoffPresent += getProbability ( backoffHistory, w );
		 	  }
		   }
          if(Math.abs(1.0f - prob[0] - present) > 0.0001)
          {
              Print.warning("Total probability assigned is: "+
             		Float.toString(prob[0]+present));
          }

		   // Here the weight uses the reserved prob[0] instead of 1-present.
		   probs.m_fnextBackoffProbability = prob[0] / (1.0f-backoffPresent);
	   	}
	   else {
	   	probs.m_nextGram = null;
	   }
	}

	/** Returns probabilities with smoothing based on discounted probability
	 *  Katz smoothing method. We discount all counts grater than cutoff k-1.
	 *  @param counts[i] is a number of n-grams that occur i times in the corpus.
	 *  @param prob[i] is the estimated smooth probability of an n-gram occurring i times
	 *         in the corpus. The last element of the array (prob[prob.length-1])
	 *         should remain zero since empty elements (prob[i]=0.0) mean no need for discounting.
	 *  @returns fail=false if number of discounted counts is less than kernel parameter k
	 *                or if some discounted prob is 0                  
	 *  See S.Katz: ``Estimation of probabilities from sparse data for
	 *  the language model component of a speech recognizer''
	 *  IEEE Transactions on Acoustics, Speech and Signal Processing,
	 *  35(3):400-401, 1987
	 */
	private boolean getKatz(int[] counts,   // non-negative number of grams
            float[] prob,      // [0..k+1]-th are smoothed probabilities
            int k,
            double N)          // normalization constant, usually N=sigma(i*counts[i])
	{
		// map[j] holds the j-th smallest count value that actually occurs, for j=1..k+1; map[0] is
		// not used.
		int[] map = new int[k+2];
		int j=1;
		for(int i=1; i<counts.length & j<map.length; i++)
		{
		  if(counts[i]>0)
		    map[j++] = i;
		}
		// With fewer than k+1 distinct counts, k shrinks so that map[k+1] is the last filled slot.
		// At least three distinct counts are needed; otherwise the table is rejected.
		if(j!=map.length)
		    if(j>3)
		    {
			k=j-2; 
		    }else return false; 	
	
		// y is the mass of the (k+1)-th smallest observed count over the mass of the smallest one.
		// With counts[1]=10, counts[2]=4, counts[3]=2 and k=2 the masses are 10, 8 and 6, so
		// y=0.6.
		float y = (((float)(map[k+1]*counts[map[k+1]])) / ( map[1]*counts[map[1]]));
		float x;
		j=1;
		int i=map[j];
		while(i<counts.length)
		{
		    if(j<=k)
		    {
		        x = ( ((float)(map[j+1]*counts[map[j+1]])) / ( map[j]*counts[map[j]]));
		        // This is the discounted probability for count i. In the same example x=0.8 gives
		        // prob[1]=0.5/N, and x=0.75 gives prob[2]=0.75/N.
		        prob[i] = (float)((x-y)/(1.0-y) * i/N);
		        // A single result outside (0,1) rejects the whole table.
		        if(prob[i]<=0.0f || prob[i]>=1.0f)
			    return false;
			j++; i=map[j];
		    }else{
		         // Counts from map[k+1] up are not discounted (count 3 keeps 3/N in the example).
		         // Count values that never occur keep probability 0.
		         if(counts[i]>0)
			    prob[i] = (float)(i/N);
		         i++;
		    }
		}
		// Mass reserved for unseen items equals the mass of the smallest observed count, 10/N in
		// the example.
		prob[0]=(float)(map[1]*counts[map[1]]/N);
		return true;
	}

	/** Returns probabilities with the smoothing based on discounted probability
	 *  differently from the classical Katz smoothing method
	 *  We discount all counts grater than cutoff k-1.
	 *  @param counts[i] is a number of n-grams that occur i times in the corpus.
	 *  @param prob[i] is the estimated smooth probability of an n-gram occurring i times
	 *         in the corpus. The last element of the array (prob[prob.length-1])
	 *         should remain zero since empty elements (prob[i]=0.0) mean no need for discounting.
	 *  @returns fail=false if number of discounted counts is less than kernel parameter k
	 *                or if some discounted prob is 0                  
	 *  See S.Katz: ``Estimation of probabilities from sparse data for
	 *  the language model component of a speech recognizer''
	 *  IEEE Transactions on Acoustics, Speech and Signal Processing,
	 *  35(3):400-401, 1987
	 */
	private boolean getKatz2(int[] counts,   // non-negative number of grams
            float[] prob,      // [0..k+1]-th are smoothed probabilities
            int k,
            double N)          // normalization constant, usually N=sigma(i*counts[i])
	{
		// counts[0] is a number of unkown (unseen) bigrams:
		int[] map = new int[k+2];
		int j=1;
		for(int i=1; i<counts.length & j<map.length; i++)
		{
		  if(counts[i]>0)
		    map[j++] = i;
		}
		if(j!=map.length)
		    if(j>3)
		    {
			k=j-2; 
		    }else return false; 	
	
		// lambda is the mass of count classes 2..k divided by that mass plus the mass of class
		// k+1. The loop leaves j at k+1 for the division.
		float lambda=0.0f;
		// compute mass of all types of n-grams occurring 2,3,4..N times
		for(j=2;j<=k; j++)
		{
			lambda += (float)(map[j]*counts[map[j]]);
		}
		lambda /= (float)(lambda+map[j]*counts[map[j]]); 
		j=1;
		int i=map[j];
		// Unlike getKatz, results are not range-checked, so this method fails only when there are
		// too few distinct counts.
		while(i<counts.length)
		{
		    if(j<=k)
		    {
		        // The mass of the next count class, scaled by lambda, is shared among the items of
		        // class i. With masses 10, 8, 6 and k=2, lambda=8/14, prob[1]≈0.457/N and
		        // prob[2]≈0.857/N.
		        prob[i] = (float)(lambda * map[j+1]*counts[map[j+1]]/
		                    counts[i]/N);
			j++; i=map[j];
		    }else{
		         if(counts[i]>0)
			    prob[i] = (float)(i/N);
		         i++;
		    }
		}
		prob[0]=(float)(map[1]*counts[map[1]]/N);
		return true;
	}
}
