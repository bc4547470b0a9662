package various;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.ContinuousHMMReestimator;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.End;
import edu.ucsd.asr.GaussianPDF;
import edu.ucsd.asr.HMM;
import edu.ucsd.asr.HMMInitializer;
import edu.ucsd.asr.HMMToy;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.PatternGenerator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;

/**
 * The EM algorithm is used in the implementation of ContinuousHMMReestimator.
 * Here some experiments are done to check the EM algorithm works
 */
public class TestEMAlgorithm
{
  /**
   * The generating model: one state with two Gaussians, both at mean 3 with variances 4 and 20,
   * weighted 0.5 each. It both produces the data and serves as the prototype topology.
   */
  private final static ContinuousHMM m_continuousHMM = createHMMWith1StateAnd2Gaussians();
  
  private final static int m_nnumberOfGaussians = 2;

  public static void main(String[] args)
  {
    String patternsFileName = "t.FEA";

    // doit is never cleared, so each pass regenerates the data and repeats the fit and the plot.
    boolean doit = true;
    while (doit)
    {
      // Create a SOP with many patterns, based on the m_continuousHMM model
      createSOPFromMixtureOutput(patternsFileName,10000,1);
      
      HeaderProperties headerProperties = new HeaderProperties();

      headerProperties.setProperty("TrainingManager.nverbose" , "2");
      headerProperties.setProperty("ContinuousHMMReestimator.fcovarianceFloor" , "0");
      
      String reestimationLogFileName = "besta.txt";
      
      // Load training data
      SetOfPatterns setOfPatterns = new SetOfPatterns(patternsFileName);
    
      // Keeps only frame 0, coefficient 0 of each pattern, giving one scalar per pattern.
      float[] fvalues = getPatternsAsArray(setOfPatterns);
      
      // Stored in MATLAB as "examples", which the histogram command below reads.
      MatlabInterfacer.sendArray(fvalues, "examples");
      
      // Create a simple prototype, which is just used for its model topology and for controlling
      // the number of Gaussians per mixture. The actual model parameters are computed based on
      // the training data by using the below method getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance().
      
      // Get prototype based on a left-to-right model and the global means and variances of the input patterns.
      // The number of mixtures for each Gaussian is given
      
      
      // The two-Gaussian simple
      ContinuousHMM proto = m_continuousHMM;
      
      ContinuousHMM continuousHMM = HMMInitializer.getHMMPrototypeBasedOnGivenTopologyAndGlobalMeanAndVariance(proto, patternsFileName);
      
      // Get a new HMM by reestimating the parameters of the original HMM
      ContinuousHMMReestimator continuousHMMReEstimator =
        new ContinuousHMMReestimator(continuousHMM, setOfPatterns, patternsFileName, headerProperties, reestimationLogFileName);
  
      ContinuousHMM newContinuousHMM = continuousHMMReEstimator.getReestimatedHMM();
  
      // Make sure model is not empty, for example, model was not created based on empty set of patterns
      if (newContinuousHMM == null)
        End.throwError("HMM model is null");
      
      // Repeat for subsequent estimations
      // The starting model is now the one computed above
      int nnumberOfSubsequentMixtures = 0;
      // Post-increment makes the body run once (0 < 1, then 1 < 1 fails): one split followed by
      // one reestimation.
      while ( (nnumberOfSubsequentMixtures++) < 1 )
      {
        // Split each of the Gaussians with largest weight
        
        // TODO Consider abandoning this constant splitting in favour of splitting at the end
        // of estimation; this might produce a better average correspondence between the 
        // number of mixtures for a given state and the number of real clusters of patterns
        // for that state
        
        // We can do this or apply at a more convenient time
        newContinuousHMM.splitGaussianWithLargestWeightForAllMixtures();
        
        // A new reestimator is needed so that it starts from the split model.
        continuousHMMReEstimator = new ContinuousHMMReestimator(newContinuousHMM, setOfPatterns, patternsFileName, headerProperties, reestimationLogFileName);
        
        newContinuousHMM = continuousHMMReEstimator.getReestimatedHMM();
      }
       
      if ( ! newContinuousHMM.isModelOk())
        End.throwError("HMM model is not ok!");
  
      // Defines n and x, which the density and plot commands below use.
      MatlabInterfacer.sendCommandAndPrint("[n,x]=normhist(examples,256);");
      
      // Only for state 1
      // TODO constant 1 this might not be the great state
      MixtureOfGaussianPDFs[] mixtures = newContinuousHMM.getMixturesOfGaussianPDFs();
  
      // Only the first mixture and dimension 0 are inspected, matching the one-dimensional data.
      GaussianPDF[] pdfs = mixtures[0].getGaussians();
      float[] fweights = mixtures[0].getComponentsWeights();
  
      String allg = "allg = ( 0 ";
      for (int i = 0; i < fweights.length; i++)
      {
        float[] fmean = pdfs[i].getMean();
        float[] fcov = pdfs[i].getVariances();
        // normpdf takes a standard deviation, so the variance is square-rooted.
        MatlabInterfacer.sendCommandAndPrint("g" + (i + 1) + "=normpdf(x,"+ fmean[0] + ",sqrt(" + fcov[0] +"));");
        allg += " + " + fweights[i] + "*g" + (i + 1);
      }
      
      Print.dialog("####### Estimated mixture ########");
      for (int i = 0; i < fweights.length; i++)
      {
        float[] fmean = pdfs[i].getMean();
        float[] fcov = pdfs[i].getVariances();
        Print.dialog(IO.format(fweights[i]) + ", m = "+ IO.format(fmean[0]) + ", var = " + IO.format(fcov[0]) );
      }
      Print.dialog("#######");
      
      // The components are summed with their weights, e.g. "allg = ( 0  + 0.3*g1 + 0.7*g2);".
      allg += ");"; 
  
      MatlabInterfacer.sendCommandAndPrint(allg);
      // Must stay in step with createHMMWith1StateAnd2Gaussians: mean 3, variances 4 and 20, equal
      // weights.
      MatlabInterfacer.sendCommandAndPrint("correct=(normpdf(x,3,sqrt(4)) + normpdf(x,3,sqrt(20)) ) / 2;");
      MatlabInterfacer.sendCommandAndPrint("plot(x,allg,x,n,x,correct)");
      MatlabInterfacer.sendCommandAndPrint("legend('EM','examples','correct');");
    }
    
    System.exit(1);
  }

  /**
   * One Gaussian with zero mean and unit variance in every one of the nspaceDimension dimensions.
   */
  private static ContinuousHMM createHMMWith1StateAnd1Gaussian(int nspaceDimension)
  {
    float[] fmean = new float[nspaceDimension];
    float[] fvar = new float[nspaceDimension];
    for (int i = 0; i < fvar.length; i++)
      fvar[i] = 1.0f;

    DiagonalCovarianceGaussianPDF gaussianPDF = new DiagonalCovarianceGaussianPDF(fmean, fvar);
            
    DiagonalCovarianceGaussianPDF[] gaussians = new DiagonalCovarianceGaussianPDF[]{gaussianPDF};
    
    final float[] fweights = new float[] {1.0f};
    
    MixtureOfGaussianPDFs mixtureOfGaussianPDFs = new MixtureOfGaussianPDFs(gaussians, fweights, true);
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[]{mixtureOfGaussianPDFs};
    
    // Each row sums to 1. Every row moves to the next index, and the last row stays where it is.
    final float[][] ftransition =
          new float[][]{
            new float[]{ 0.0f, 1.0f, 0.0f},
            new float[]{ 0.0f, 0.0f, 1.0f},
            new float[]{ 0.0f, 0.0f, 1.0f}};
    
    return new ContinuousHMM(ftransition, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);  
  }

  /**
   * Draws nnumberOfPatterns sequences of at most nmaximumNumberOfFrames frames from
   * m_continuousHMM and writes them to the given file.
   */
  public static void createSOPFromMixtureOutput(String setOfPatternsFileName, int nnumberOfPatterns, int nmaximumNumberOfFrames)
  {
    PatternGenerator patternGenerator = new EmptyPatternGenerator(1);
    
    ContinuousHMM continuousHMM = m_continuousHMM;
    continuousHMM.isModelOk();
    
    SetOfPatterns setOfPatterns = new SetOfPatterns(patternGenerator);
    
    HMMToy hmmToy = new HMMToy(continuousHMM);

    for (int i = 0; i < nnumberOfPatterns; i++)
    {
      // Draw a sequence of frames generated by the model
      float[][] fsequence = hmmToy.getSequence(nmaximumNumberOfFrames);
      setOfPatterns.addPattern(new Pattern(fsequence));
    }
    
    setOfPatterns.writeToFile(setOfPatternsFileName);  
  }

  /**
   * Assumes every pattern has at least one frame with at least one parameter.
   */
  private static float[] getPatternsAsArray(SetOfPatterns setOfPatterns)
  {
    int nnnumberOfPatterns = setOfPatterns.getNumberOfPatterns();
    float[] fvalues = new float[nnnumberOfPatterns];
  
    for (int i = 0; i < nnnumberOfPatterns; i++) {
      Pattern pattern = setOfPatterns.getPattern(i);
      
      float[][] fmatrix = pattern.getParameters();
      fvalues[i] = fmatrix[0][0];
    }
    
    return fvalues;
  }
  
  private static ContinuousHMM createHMMWith1StateAnd2Gaussians()
  {
    float[] fmean = new float[]{3.0f};
    float[] fvar1 = new float[]{4.0f};
    float[] fvar2 = new float[]{20.0f};
    
    DiagonalCovarianceGaussianPDF gaussianPDF1 = new DiagonalCovarianceGaussianPDF(fmean, fvar1);
    DiagonalCovarianceGaussianPDF gaussianPDF2 = new DiagonalCovarianceGaussianPDF(fmean, fvar2);
            
    DiagonalCovarianceGaussianPDF[] gaussians1 = new DiagonalCovarianceGaussianPDF[]{gaussianPDF1,gaussianPDF2};
    
    // The weights sum to 1.
    final float[] fweights = new float[] {0.5f, 0.5f};
    
    MixtureOfGaussianPDFs mixtureOfGaussianPDFs1 = new MixtureOfGaussianPDFs(gaussians1, fweights, true);
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[]{mixtureOfGaussianPDFs1};
    
    final float[][] ftransition =
          new float[][]{
            new float[]{ 0.0f, 1.0f, 0.0f},
            new float[]{ 0.0f, 0.0f, 1.0f},
            new float[]{ 0.0f, 0.0f, 1.0f}};
    
    return new ContinuousHMM(ftransition, mixtures, HMM.Topology.LEFTRIGHT_NO_SKIPS);  
  }
}
