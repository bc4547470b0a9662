package weka.classifiers;

import edu.ucsd.asr.Cloner;
import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.util.GeneralMath;

import java.util.Enumeration;
import java.util.Vector;

import jmat.data.Matrix;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Statistics;
import weka.core.Utils;

/**
 * Binary kernel classifier that greedily builds an active set of at most
 * m_nmaximumNumberOfExamples training instances, picking each by the largest entropy change and
 * growing L and M by one row per pick.
 */
public class IVM extends BinaryKernelClassifier implements OptionHandler, RawScorer {

  /** The maximum number of examples to be retained (otherwise, we stop). */
  private int m_nmaximumNumberOfExamples = 10;


  /**
   * Generates the classifier.
   * @param inputData set of instances serving as training data
   * @exception Exception if the classifier has not been generated successfully
   */
  public void buildClassifier(Instances inputData) throws Exception {
    checkInstances(inputData);

    // Check for filtering
    Instances instances = setFiltering(inputData);

    // Compose vector with labels
    int [] y = composeVectorWithLabels(instances);

    // Check for classes
    int N = y.length;
    int nnumPositiveExamples = 0;
    for (int i = 0; i < N; i++) {
      if (y[i] == 1)
        nnumPositiveExamples++;
    }

    // Check max of discovered vectors
    if (m_nmaximumNumberOfExamples > inputData.numInstances()) {
      System.err.println("Warning: Using -I " +
			 inputData.numInstances() +
			 " (number of examples)");
      // The cap is written back to the field, so getNumberOfSupportVectors and getOptions report
      // the reduced value afterwards. The arrays below are sized from it, so it must be clamped
      // before they are allocated.
      m_nmaximumNumberOfExamples = inputData.numInstances();
    }

    // Get kernel information for each instance
    float[] diagK = getKernelMatrixDiagonal(instances);
    // diagA starts equal to the kernel diagonal and shrinks as each selected site is absorbed.
    // diagK keeps the raw values used for the diagonal of L.
    float[] diagA = Cloner.clone(diagK);

    // h, the approximate mean at every instance, starts at zero, so the first z values depend only
    // on the label and m_dbias.
    double[] h = new double[N]; // Zero vector of size N
    double[] siteMean = new double[N];
    double[] sitePrecision = new double[N];
    double[] nu = new double[N];
    double[] alpha = new double[N];
    double[] z = new double[N];
    double[] maxResults = new double[2];
    // Added only to the selected instance's own entry of each stored kernel column. diagK, used
    // for the diagonal of L, never receives it.
    double toBeAddedToKernelMatrixDiagonal = 0.1F;


    double[] muvec = new double[N];
    double[][] L;
    // Entry k is the training index picked at step k. This order fixes the row order of L and M
    // and the order of the final weights.
    int[] nsequenceOfSelectedIndices = new int[m_nmaximumNumberOfExamples];
    // Column k holds the kernel between the k-th selected instance and every instance, so memory
    // grows as N times the cap.
    float[][] fkernelStore = new float[N][m_nmaximumNumberOfExamples];
    boolean[] owasSelected = new boolean[N];

    // Initialize the auxiliary variables of all sites
    for (int i = 0; i < N; i++) {
      double sqrtOnePlusA = Math.sqrt(1 + diagA[i]);
      // With h all zero, z[i] = y[i] * m_dbias / sqrt(1 + diagA[i]). For example, bias 0 and diagA
      // 1 give z 0, alpha 0.5642 * y and nu 0.3183.
      updateAuxiliaryVariables(z, alpha, nu, y, h, diagA[i], i, sqrtOnePlusA);
    }

    // Select the instance with the largest kernel diagonal value
    findMaximum(diagK, maxResults);
    double infoChange = maxResults[0];
    // Ties go to the lowest index, so if every diagonal entry is 1 the first instance starts the
    // active set.
    int indexSelected = (int) maxResults[1];

    // Mark the instance as selected
    owasSelected[indexSelected] =  true;
    nsequenceOfSelectedIndices[0] = indexSelected;

    // Update mean and precision of the selected site
    double sqrtOnePlusA = Math.sqrt(1 + diagA[indexSelected]);
    updateMeanAndPrecisionOfSite(siteMean, sitePrecision, nu, h, alpha,
				 diagA, indexSelected);

    // Now, update vector and matrices

    // Compute Cholesky of K
    L = new double[m_nmaximumNumberOfExamples][m_nmaximumNumberOfExamples];
    // First diagonal entry of L, sqrt(1 + pi * K_ii), for the first selected site.
    L[0][0] = Math.sqrt(1 + sitePrecision[indexSelected] *
			diagK[indexSelected]);
    Instance selectedInstance = instances.instance(indexSelected);
    for (int i = 0; i < fkernelStore.length; i++) {
      Instance instance = instances.instance(i);
      fkernelStore[i][0] =
	(float) m_kernel.calculateKernel(selectedInstance, instance);
    }
    // Stabilize kernel matrix
    float[] fs = fkernelStore[indexSelected];
    fs[0] +=  toBeAddedToKernelMatrixDiagonal;
    // Row j of M is filled at step j. Rows beyond the current step are still zero.
    double[][] M = new double[m_nmaximumNumberOfExamples][N];

    // These vectors must be equal to vector k only at the beginning of the
    // IVM algorithm; note that k takes different values as the process goes
    // by. For this reason, it is necessary to assign the value of K for each
    // instance separately.
    double dtemp = (1.0 / L[0][0]) * Math.sqrt(sitePrecision[indexSelected]);
    for (int i = 0; i < N; i++) {

      // Assign value to vector k
      M[0][i] = dtemp * fkernelStore[i][0];

    }
    // Update diagonal of a
    for (int i = 0; i < diagA.length; i++) {
      // Subtracting the squared entry of the new row keeps diagA equal to the remaining variance
      // at each instance.
      diagA[i] -= M[0][i] * M[0][i];
    }
    // Update mean h
    dtemp = alpha[indexSelected] * L[0][0] * 1.0 /
      Math.sqrt(sitePrecision[indexSelected]);
    for (int i = 0; i < h.length; i++) {
      h[i] += dtemp * M[0][i];
    }

    // Update aux variables
    for (int i = 0; i < N; i++) {
      updateAuxiliaryVariables(z,  alpha, nu, y, h, diagA[i], i,
			       Math.sqrt(1 + diagA[i]));
    }

    // Select the remaining instances of the active set one at a time
    for (int k = 1; k < m_nmaximumNumberOfExamples; k++) {
      // Find the unselected instance with the largest information gain
      double maxDelta = Double.NEGATIVE_INFINITY;
      for  (int i = 0; i < owasSelected.length; i++) {
	if (!owasSelected[i]) { // If not included
	  // Entropy change for including site i; it needs diagA[i] * nu[i] < 1. A product of exactly 1
	  // gives infinity, and a larger one gives NaN, which never passes the comparison below.
	  double delta = -0.5 * Utils.log2(1.0 - (diagA[i] * nu[i]));
	  if (delta > maxDelta) {
	    maxDelta = delta;
	    indexSelected = i;
	  }
	}
      } // End for

      // Mark the instance as selected
      owasSelected[indexSelected] =  true;
      // owasSelected keeps a site from being picked twice.
      nsequenceOfSelectedIndices[k] = indexSelected;

      // Update aux variables, mean and precision of the selected site
      sqrtOnePlusA = Math.sqrt(1 + diagA[indexSelected]);
      // The chosen site's z, alpha and nu are recomputed from the current h and diagA before its
      // precision and mean are derived from them.
      updateAuxiliaryVariables(z, alpha, nu, y, h, diagA[indexSelected],
			       indexSelected,  sqrtOnePlusA);
      updateMeanAndPrecisionOfSite(siteMean, sitePrecision, nu,  h, alpha,
				   diagA, indexSelected);

      // Now, update vector and matrices

      // This component of the code has a time complexity of O(jN). It must
      // be done for each observation included in the active set. Also,
      // "remember" that many auxiliary vectors and matrices need to be
      // created at each pass of the selection method.
      double[] lvec = new double[k]; // Memory allocation
      dtemp = 0.0;
      for (int i = 0; i < k; i++) {
	// lvec is the new row of L left of the diagonal: sqrt(pi) times the chosen site's column of M.
	// dtemp collects its squared length.
	lvec[i] = Math.sqrt(sitePrecision[indexSelected]) *
	  M[i][indexSelected];
	dtemp += lvec[i] * lvec[i];
      }
      // New diagonal entry of L. The radicand must stay positive, otherwise l is NaN and every
      // later row of M inherits it.
      double l = Math.sqrt(1.0 + sitePrecision[indexSelected] *
			   diagK[indexSelected] - dtemp);
      // Compute kernel values for vector k
      selectedInstance = instances.instance(indexSelected);
      for (int i = 0; i < fkernelStore.length; i++) {
	Instance instance = instances.instance(i);
	fkernelStore[i][k] =
	  (float) m_kernel.calculateKernel(selectedInstance, instance);
      }
      // Stabilize kernel matrix
      float[] fsK = fkernelStore[indexSelected];
      fsK[k] += toBeAddedToKernelMatrixDiagonal;
      dtemp = (1.0 / l) * Math.sqrt(sitePrecision[indexSelected]);
      for (int i = 0; i < N; i++) {
	// Must compute dot product of columns i and zi of M
	double dtemp2 = 0.0;
	// Dot product of column i and column indexSelected of M over the k rows filled so far.
	for (int j = 0; j < k; j++) {
	  dtemp2 += (M[j][i] * M[j][indexSelected]); // Scalar product
	}
	// muvec becomes the new row of M: the kernel column just stored, minus what the earlier rows
	// already account for, scaled by sqrt(pi) / l.
	muvec[i] = dtemp * (fkernelStore[i][k] - dtemp2);
      }
      // Set last row of L
      for (int i = 0; i < k; i++) {
	L[k][i] = lvec[i];
      }
      L[k][k] = l;
      // Compute M, the vector with the "linear parameters"
      dtemp = alpha[indexSelected] *
	l * 1.0 / Math.sqrt(sitePrecision[indexSelected]);
      // M, diagA and h all use the same muvec, so these updates run only after muvec is complete.
      // diagA is a float array, hence the cast.
      for (int i = 0; i < N; i++) {
	// Set last row of M
	M[k][i] = muvec[i];
	// Update diagA
	diagA[i] = (float) (diagA[i] - muvec[i] * muvec[i]);
	// Update mean
	h[i] += dtemp * muvec[i];
      }
      // Update the aux variables
      for (int i = 0; i < N; i++) {
	// Every site is refreshed, since h and diagA changed at every instance.
	updateAuxiliaryVariables(z, alpha, nu, y, h, diagA[i], i,
				 Math.sqrt(1 + diagA[i]));
      }
    } // End selection loop

    // ########################################## Recover parameters
    // Now, recover the parameters
    // 1. First, compute the inverse of L
    GeneralMath.invertLowerTriangularMatrix(L);

    double[] sitePrecision2 = new double[m_nmaximumNumberOfExamples];
    double[] selectedSiteMean = new double[m_nmaximumNumberOfExamples];
    m_selectedInstances = new Instances(instances,
					nsequenceOfSelectedIndices.length);
    // Means, precisions and instance copies are gathered in selection order, matching the rows of
    // L.
    for (int i = 0; i < nsequenceOfSelectedIndices.length; i++) {
      int j = nsequenceOfSelectedIndices[i];
      selectedSiteMean[i] = siteMean[j];
      sitePrecision2[i] = sitePrecision[j];
      Instance instance = (Instance) instances.instance(j).copy();
      m_selectedInstances.add(instance);
    }
    Matrix selectedSiteMeanMatrix = new Matrix(selectedSiteMean);
    Matrix betaTemp = new Matrix(L, true);
    Matrix beta = betaTemp.times(selectedSiteMeanMatrix);

    // 2. Update mean
    beta.elementwiseMultiply(new Matrix(sitePrecision2));
    // 3. Transpose inverse of L and multiply by mean
    GeneralMath.transposeSquareMatrix(L);
    beta = betaTemp.times(beta);

    // Convert weights to a double vector
    double [][] dbetaTemp = beta.getArrayCopy();
    // One weight per selected instance, in the order of nsequenceOfSelectedIndices.
    m_dweights = new double[dbetaTemp.length];
    for (int i = 0; i < m_dweights.length; i++)
      m_dweights[i] = dbetaTemp[i][0];
    // These indices refer to the instances returned by setFiltering, which need not be inputData
    // itself.
    m_nsupportVectorIndicesInBinaryInstances = nsequenceOfSelectedIndices;
  }


  /**
   * Computes mean and precision of site.
   * @param siteMean mean of site
   * @param sitePrecision precision on site
   * @param nu auxiliary variable nu
   * @param h approximation to mean
   * @param alpha first derivation of log likelihood
   * @param diagA diagonal of A, length N
   * @param i index of the site
   */
  private void updateMeanAndPrecisionOfSite(double[] siteMean,
			double[] sitePrecision, double[] nu, double[] h,
			double[] alpha, float[] diagA, int i) {

    // Site precision nu / (1 - nu * a). The denominator is zero when nu * a equals 1, which gives
    // an infinite precision.
    sitePrecision[i] = nu[i] / (1.0 - nu[i] * diagA[i]);
    // Site mean h + alpha / nu. A nu of zero makes it infinite or NaN.
    siteMean[i] = h[i] + alpha[i] / nu[i];

  }




  /**
   * Finds maximum of the first argument and updates the second argument
   * accordingly.
   * @param x array where to find maximum.
   * @param results array of size 2 where maximum and index of maximum are
   *                stored.
   */
  private void findMaximum(float[] x, double[] results) {

    // Strict > keeps the first index on ties. With an empty or all-NaN array, results is left
    // untouched.
    double max =  Double.NEGATIVE_INFINITY;

    for (int i = 0; i < x.length; i++) {
      if (x[i] > max) {
	max = x[i];
	results[0] = x[i];
	results[1] = i;
      }
    }
  }

  /**
   * Updates the auxiliary variables z, alpha and nu of site i.
   */
  private void updateAuxiliaryVariables(double[] z, double[] alpha,
				       double[] nu, int[] y, double[] h,
				       double diagA, int i,
				       double sqrtOnePlusA) {

    // Probit site terms. When sqrtOnePlusA is sqrt(1 + diagA), alpha is the first derivative of
    // log Phi(z) with respect to h, and nu is the negated second derivative.
    z[i] = y[i] *  (h[i] + m_dbias) / sqrtOnePlusA;
    alpha[i] = y[i] * Statistics.normalPDF(z[i]) /
      (Statistics.normalCDF(z[i]) * sqrtOnePlusA);
    nu[i] = alpha[i] * (alpha[i] + (h[i] + m_dbias) / (1 + diagA));

  }



  /**
   * Returns a vector with the diagonal of the kernel matrix at a given
   * instance set. Uses the provided kernel.
   * @param instances Instances object containing the instances
   * @return the array with the diagonal of the kernel matrix.
   */
  public float[] getKernelMatrixDiagonal(Instances instances) {

    // Create vector
    float[] fdiag = new float[instances.numInstances()];
    int N = fdiag.length;
    // For a Gaussian kernel, k(x, x) = exp(0) = 1 for every instance, so no kernel calls are
    // needed.
    if (m_kernel.isAGaussianKernel()) {
      for (int i = 0; i < N; i++)
        fdiag[i] = (float)1.0;
      return fdiag;
    }

    for (int i = 0; i < N; i++) {
      Instance instance = instances.instance(i);
      fdiag[i] = (float) m_kernel.calculateKernel(instance, instance);
    }

    return fdiag;
  }



  /**
   * Returns the diagonal of a square array given as a parameter.
   * @param fkernelMatrix The N x N array which diagonal must be computed.
   * @return the array with the diagonal of the provided array.
   */
  public static float[] getKernelMatrixDiagonal(float[][] fkernelMatrix) {

    // Create vector
    float[] fdiag = new float[fkernelMatrix.length];
    for (int i = 0; i < fdiag.length; i++) {
      fdiag[i] = fkernelMatrix[i][i];
    }
    return fdiag;
  }

  /**
   * Composes vector with +1 and -1 as labels.
   * @param instances the instances to be classified
   * @return an vector of integers with the appropriate labels.
   */
  public static int[] composeVectorWithLabels(Instances instances) {

    int N = instances.numInstances();
    int[] labels = new int[N];
    for (int i = 0; i <  N; i++) {
      double dclass = instances.instance(i).classValue();
      // Class index 0 maps to -1 and 1 maps to +1. Any other value is reported through
      // End.throwError.
      if (dclass == 0) {
	labels[i] = -1;
      } else if (dclass == 1) {
	labels[i] = 1;
      } else {
	End.throwError("Found instance with class index = " + dclass +
		       " while expecting only 0 or 1");
      }
    }

    // Return labels
    return labels;
  }

  /**
   * Composes matrix with instances.
   * @return a matrix (N x M) with the attributes of the instances (without
   * the class labels).
   * @param instances the instances to be classified
   */
  private float[][] composeMatrixWithInstances(Instances instances) {

    // Decompose instances in variables
    int N = instances.numInstances();
    float [][] instancesWithoutLabels = new float[N][];
    for (int i = 0; i <  N; i++) {
      Instance instance = instances.instance(i);
      float[] x  = instance.getAttributesDiscardingLastOne();
      instancesWithoutLabels[i] = x;
    }
    return instancesWithoutLabels;
  }

  /**
   * Returns an enumeration describing the available options
   * Valid options are: <p>
   *
   * -I integer <br>
   * Number of relevant (support) vectors. Default value is 10. <p>
   *
   * -B real <br>
   * Bias. Default value is 0. <p>
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {

    Vector newVector = new Vector(10);
    newVector.addElement(new Option("\tNumber of relevant (support) vectors (default 10).",
              "I", 1, "-I <integer>"));
    newVector.addElement(new Option("\tBias (default 0).",
              "B", 1, "-B <real>"));
    Enumeration enum2 = super.listOptions();
    while (enum2.hasMoreElements())
      newVector.addElement(enum2.nextElement());
    return newVector.elements();
  }

  /**
   * Parses a given list of options. Valid options are:
   * <p>
   * 
   * -I integer <br>
   * Number of relevant (support) vectors. Default value is 10. <p>
   *
   * -B real <br>
   * Bias. Default value is 0. <p>
   *
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {

    super.setOptions(options);

    // Utils.getOption returns an empty string when the flag is absent. A missing -I or -B resets
    // to the default instead of keeping the previous setting.
    String numSupportVectors = Utils.getOption('I', options);
    if (numSupportVectors.length() != 0)
      setNumberOfSupportVectors(Integer.parseInt(numSupportVectors));
    else
      setNumberOfSupportVectors(10);

    String bias = Utils.getOption('B', options);
    if (bias.length() != 0)
      setBias((double)Double.parseDouble(bias));
    else
      setBias(0.0);

  }

  /**
   * Gets the current settings of IVM.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {

    String [] superOptions = super.getOptions();
    // Four leading slots hold -I and -B with their values, followed by the superclass options.
    String [] options = new String [superOptions.length + 4];
    for (int i = 0; i < options.length; i++)
      options[i] = "";

    int ncurrent = 0;
    options[ncurrent++] = "-I";
    // Reports the field, which buildClassifier may have lowered to the training set size.
    options[ncurrent++] = "" +  getNumberOfSupportVectors();
    options[ncurrent++] = "-B";
    options[ncurrent++] = "" +  getBias();
    System.arraycopy(superOptions, 0, options, ncurrent, superOptions.length);

    return options;
  }

  /**
   * Returns the bias parameter.
   * @return the value of the bias parameter.
   */
  public double getBias() {

    return m_dbias;
  }

  /**
   * Changes value of bias parameter.
   * @param b the new value for the bias parameter.
   */
  public void setBias(double b) {

    m_dbias = b;
  }

  /**
   * Returns the number of support vectors.
   * @return the number of support vectors.
   */
  public int getNumberOfSupportVectors() {

    return m_nmaximumNumberOfExamples;
  }

  /**
   * Changes the number of support vectors.
   * @param n the new number.
   */
  public void setNumberOfSupportVectors(int n) {

    m_nmaximumNumberOfExamples = n;
  }

  /**
   * Prints out the classifier.
   *
   * @return a description of the classifier
   */
  public String toString(){

     IO.setMaximumFractionDigits(4);
     StringBuffer text = new StringBuffer();
     int printed = 0;

     if ( m_dweights == null) {
       return "IVM: No model built yet.";
     }

     try {
       text.append("IVM\n\n");

       int nnumberOfPositiveWeights = 0;
       int nnumberOfNegativeWeights = 0;
       text.append("Kernel: " + m_kernelOptions.toString() +
		   "\n");

       text.append("Bias = " + m_dbias + "\n");
       text.append("Weights for instance # 0 to " +
		   (m_selectedInstances.numInstances() - 1) +  "\n");
       // Index i is the position in selection order. Zero weights are not listed, only counted at
       // the end.
       for (int i = 0; i <  m_dweights.length; i++) {
	 if (m_dweights[i] > 0) {
	   text.append("[" + i + "] =  " +
		       IO.format(m_dweights[i]) + "\n");
	   nnumberOfPositiveWeights++;
	 } else if (m_dweights[i] < 0) {
	   text.append("[" + i + "] = " +
		       IO.format(m_dweights[i])  + "\n");
	   nnumberOfNegativeWeights++;
	 }
       }
       text.append("\n# positive weights = " + nnumberOfPositiveWeights +
		   "\n");
       text.append("# negative weights = " + nnumberOfNegativeWeights +
		   "\n");
       text.append("# weights equal to zero = " +
		   (m_dweights.length - (nnumberOfPositiveWeights +
		    nnumberOfNegativeWeights)) + "\n");

     } catch (Exception e) {
       e.printStackTrace();
       return "Can't print IVM classifier.";
     }

     return text.toString();
  }

  public static void main(String[] args) throws Exception {

    try {
        Classifier scheme = new IVM();
        System.out.println(Evaluation.evaluateModel(scheme, args));
    }
    catch (Exception e) {
        System.err.println(e.getMessage());
        e.printStackTrace();
    }
  }
}
