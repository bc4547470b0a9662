/*
 * Reads a text file that lists ARFF dataset paths, one per line, and loads each one with Weka. It
 * takes the last attribute as the class and prints how many instances fall into each class, one
 * count per line in class-index order. Lines starting with "#" after trimming are skipped, and a
 * dataset that fails to load prints its stack trace and is skipped.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import weka.core.Instance;
import weka.core.Instances;

/**
 * Produce the class histogram for a list of arff files.
 */
public class ClassHistogramForARFF{
    /**
     * Default and only constructor of the class.
     */
    public ClassHistogramForARFF(){
    }
    /**
     * Main method of the class.
     */
    public static void main(String[] linputArguments){
        // Exactly one argument, the list file, is accepted.
        if(linputArguments.length!=1){
            Print.dialog("Example of usage: <file_with_datasets.txt>");
            System.exit(1);
        }
        String[] lallDataSets=IO.readArrayOfStringsFromFile(linputArguments[0]);
        for(int i=0;i<lallDataSets.length;i++){
            if(lallDataSets[i].trim().startsWith("#")==false){
                Print.dialog("Reading "+lallDataSets[i]);
                Instances instances=null;
                try{
                    instances=new Instances(lallDataSets[i]);
                }catch(Exception e){
                    e.printStackTrace();
                    continue;
                }
                // The class attribute has to be set before numClasses and classValue can be used.
                instances.setLastAttributeAsClass();
                int nnumberOfClasses=instances.numClasses();
                long[] lhistogram=new long[nnumberOfClasses];
                int nnumberOfInstances=instances.numInstances();
                for(int j=0; j<nnumberOfInstances; j++){
                    Instance instance=instances.instance(j);
                    // classValue returns the class index as a double, and it is cast to index the
                    // histogram.
                    int nclass=(int)instance.classValue();
                    lhistogram[nclass]++;
                }
                // Counts are printed without class names.
                for(int j=0;j<lhistogram.length;j++)
                    System.out.println(lhistogram[j]);
            }else
                Print.dialog("Skipping "+lallDataSets[i]);
        }
    }
}
