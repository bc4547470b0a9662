/*
 * Checks each .arff file under a directory for instances that an SVM picks as support vectors. For
 * every instance, processOneFile takes the log-probability difference between the Gaussian
 * mixtures of two HMM states, the states that classifier indices 0 and 6 map to. It then trains
 * the classifier on the same instances and marks the support vectors. Instances whose difference
 * falls outside the support vectors' mean ± factor × standard deviation are counted as eliminated.
 * The differences of support and non-support vectors go to two text files next to the arff file.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfMatrixEncodedHMMs;

import weka.classifiers.Classifier;
import weka.classifiers.GaussiansMixture;
import weka.classifiers.SMO;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Use an SVM to detect outliers 
 *
 */
public class MEHMMSupportVectors
{
	public static void main( String [] inputArguments ) throws Exception
	{
		if( inputArguments.length < 6 )
		{
			Print.dialog("Usage: <directory with arff files> <code matrix file> <HMM file>" + 
					" <# of Gaussians / mix> <threshod (x std)> [classifier options]");
			System.exit(1); 
		}	
		
		DirectoryTree directoryTree = new DirectoryTree(inputArguments[0],"arff");
		String [] files = directoryTree.getFilesAsStrings();
		if( files == null )
		{
			Print.dialog("No files with extension arff were found under directory " + inputArguments[0]); 
			System.exit(1); 
		}
		
		Print.dialog(files.length + " files with extension arff were found under directory " + inputArguments[0]);

		for( int i=0; i<files.length; i++ )
		{
			// Replaces the directory argument with each file name in the caller's array, so
			// processOneFile receives the same remaining arguments.
			inputArguments[0] = files[i];
			Print.dialog("\n######### Processing file " + files[i]);
			processOneFile(inputArguments);
		}
	}
	
	public static void processOneFile( String [] inputArguments ) throws Exception
	{
		if( inputArguments.length < 6 )
		{
			Print.dialog("Usage: <arff file> <code matrix file> <HMM file>" + 
					" <# of Gaussians / mix> <threshod (x std)> [classifier options]");
			System.exit(1); 
		}
		
		String arffFile = inputArguments[0];
		String codeMatrixFile = inputArguments[1];
		String hmmFile = inputArguments[2];
		int nGaussians = Integer.parseInt(inputArguments[3]);
		double dthFactor = Double.parseDouble(inputArguments[4]);
		
		// The classifier is fixed; arguments from index 5 on are joined, each followed by a space,
		// as its options, and the length check needs at least one.
		String classifierName = "weka.classifiers.SMO";
		String classifierOptions = "";
		for( int i=5; i<inputArguments.length; i++ )
		{
			classifierOptions += inputArguments[i] + " ";
		}
		
		//Load data
		Instances instances = new Instances(arffFile);
		instances.setLastAttributeAsClass();
		
		//Load model
		SetOfMatrixEncodedHMMs hmms = new SetOfMatrixEncodedHMMs(hmmFile,codeMatrixFile);
		int [] indicesHMMPositive = hmms.convertClassifierIndexToHMMState(0);
		// Each result's element 0 is used as the HMM index and element 1 as the mixture index
		// within that HMM.
		int [] indicesHMMNegative = hmms.convertClassifierIndexToHMMState(6);
		
		//Take Gaussian PDF's
		MixtureOfGaussianPDFs [] mixtures = new MixtureOfGaussianPDFs[2];
		mixtures[0] = hmms.getGivenHMMReference(indicesHMMNegative[0]).getGivenMixtureOfGaussianPDFsReference(indicesHMMNegative[1]);
		mixtures[1] = hmms.getGivenHMMReference(indicesHMMPositive[0]).getGivenMixtureOfGaussianPDFsReference(indicesHMMPositive[1]);
		
		//Use Gaussian PDF's as classifier
		GaussiansMixture gaussiansMixture = new GaussiansMixture();
		gaussiansMixture.setNumberOfGaussians(nGaussians);
		// The Gaussian mixture is trained on the same instances, then its mixtures are replaced by
		// the HMMs' ones, which score them.
		gaussiansMixture.buildClassifier(instances);
		// Slot 0 gets the negative mixture and slot 1 the positive one, so dscores[1]-dscores[0]
		// below is positive minus negative.
		System.arraycopy(mixtures, 0, gaussiansMixture.getMixturesReference(), 0, mixtures.length);
		
		//Evaluate the Gaussians mixture (positive prob - negative prob)
		int n = instances.numInstances();
		float [] fdifferences = new float[n];
		for( int i=0; i<n; i++ )
		{
			Instance instance = instances.instance(i);
			double [] dscores = gaussiansMixture.getLogProbabilities(instance);
			fdifferences[i] = (float) (dscores[1]-dscores[0]);
		}
		
		//Build SVM
		Classifier classifier = Classifier.constructClassifier(classifierName,classifierOptions);
		classifier.buildClassifier(instances);
		// The cast holds because classifierName always names SMO.
		SMO smo = (SMO) classifier;
		String indicesString = smo.getSupportVectorIndicesAsString();
		// Each token is parsed as an instance index and used directly, so it must lie in 0..n-1.
		String [] indices = Utils.splitOptions(indicesString);
		boolean [] oisSupportVector = new boolean[n];
		for( int i=0; i<indices.length; i++ )
		{
			int j = Integer.parseInt(indices[i]);
			oisSupportVector[j] = true;
		}
		
		//Get statistics of differences of support vectors
		int nyes = 0;
		int nno = 0;
		for( int i=0; i<n; i++ )
		{
			if( oisSupportVector[i] )
			{
				nyes++;
			}
			else
			{
				nno++;
			}
		}
		
		double [] dyes = new double[nyes];
		double [] dno = new double[nno];
		nyes = 0;
		nno = 0;
		for( int i=0; i<n; i++ )
		{
			if( oisSupportVector[i] )
			{
				dyes[nyes++] = fdifferences[i];
			}
			else
			{
				dno[nno++] = fdifferences[i];
			}
		}
		
		double dstdSupportVectors = Math.sqrt(Utils.variance(dyes));
		double dmeanSupportVectors = Utils.mean(dyes);
		
		// For example, mean 0.5, standard deviation 2 and factor 1.5 give the bounds -2.5 and 3.5;
		// the comparisons are strict, so values equal to a bound are kept.
		double dthresholdPositive = dmeanSupportVectors + dthFactor*dstdSupportVectors;
		double dthresholdNegative = dmeanSupportVectors - dthFactor*dstdSupportVectors;
		
		int neliminatedInstances = 0;
		int neliminatedSV = 0;
		for( int i=0; i<fdifferences.length; i++ )
		{
			if( fdifferences[i] > dthresholdPositive || fdifferences[i] < dthresholdNegative )
			{
				neliminatedInstances++;
				if( oisSupportVector[i] )
				{
					neliminatedSV++;
				}
			}
		}
		
		Print.dialog(n + " instances and " + dyes.length + " support vectors");
		Print.dialog(smo.getKernelEvaluations());
		
		Print.dialog("# eliminated: instances = " + neliminatedInstances + ", support vectors = " + neliminatedSV);
		Print.dialog("Percentages (%) eliminated: instances = " + IO.format(100*neliminatedInstances/(double) n) + 
				", support vectors = " + IO.format(100*neliminatedSV/(double) dyes.length));
		
		// Output names drop the extension, so data/x.arff becomes data/x_yes.txt and
		// data/x_no.txt.
		String file = FileNamesAndDirectories.deleteExtension(inputArguments[0]);
		IO.writeVectortoASCIIFile(file + "_yes.txt",dyes);
		IO.writeVectortoASCIIFile(file + "_no.txt",dno);
	
	}
}
