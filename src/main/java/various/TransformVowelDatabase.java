/*
 * Converts feature vectors of log area ratios from an ARFF file into LPC filter coefficients,
 * cepstral coefficients or line spectral frequencies by driving MATLAB through MatlabInterfacer.
 * Each instance is sent to MATLAB and turned into reflection coefficients, then the chosen
 * coefficients are stored as row it of the MATLAB matrix out. The matrix is written to a temporary
 * CSV file. After the user confirms, that file is read back, and each line gets the class label of
 * the instance with the same index before the output file is written.
 */
package various;

import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;

import java.io.File;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Compute LPC, cepstral coefficients or LSFs from LARs (log area ratios)
 * which were in ARFF database.
 */
public class TransformVowelDatabase {

    public static void main(String[] args) throws Exception {                
        
        if (args.length != 3) {
            Print.dialog("Usage: <input ARFF file> <output txt file> <method>"); 
            Print.dialog("method: 1-LPC filter, 2-cepstral coef., 3-LSF");
            System.exit(1);
        }
        // to find functions
        String dir = "D:/AKSOURCE/Matlab/Speech";
        // Adds the folder holding the lpc* MATLAB functions to MATLAB's path, so the conversion
        // commands below can find them.
        MatlabInterfacer.sendCommandAndPrint("addpath " + dir + ";");
                
        String inputFile = args[0];        
        String outputFile = args[1];
        String tempFile = "d:/out.txt";
        
        int nmethod = Integer.parseInt(args[2]);
        
        // open and read ARFF file
        Instances inInstances = new Instances(inputFile);
        inInstances.setLastAttributeAsClass();
        
        // enum. over instances and compute the chosen coefficients
        Enumeration e = inInstances.enumerateInstances();
        // Counter starting at 1, since MATLAB rows are 1-based; row it of out holds instance it.
        int it = 0;
        MatlabInterfacer.sendCommand("out=[];");
        while (e.hasMoreElements()) {
            it++;
            
            // get attributes of current instance (discarding last one for class)
            Instance instance = (Instance)e.nextElement();
            // The class attribute is left out. MATLAB then maps each ratio x to (1-e^x)/(1+e^x),
            // so x = 0 gives a reflection coefficient of 0.
            float [] lar = instance.getAttributesDiscardingLastOne();

            // send
            MatlabInterfacer.sendArray(lar, "lar");                         
            // LARs -> reflexion coefficients
            MatlabInterfacer.sendCommand("rf=(1-exp(lar))./(1+exp(lar))");                        
            // -> coefficients of the chosen method
            switch (nmethod) {
            case 1:
                MatlabInterfacer.sendCommand("[rr,ar]=lpcrf2rr(rf)");
                MatlabInterfacer.sendCommand("out(" + it + ",:)=ar;");
                break;
            case 2:
                MatlabInterfacer.sendCommand("cc=lpcar2cc(lpcrf2ar(rf))");
                MatlabInterfacer.sendCommand("out(" + it + ",:)=cc;");
                break;
            case 3:
                MatlabInterfacer.sendCommand("ls=lpcar2ls(lpcrf2ar(rf));");
                MatlabInterfacer.sendCommand("out(" + it + ",:)=ls;");
                break;
            // Any method number other than 1, 2 or 3 stores no row for the instance.
            default:                    
                break;
            }

        } 
        
        MatlabInterfacer.sendCommandAndPrint("csvwrite('" + tempFile + 
                "',out)");
        
        MatlabInterfacer.sendCommand("disp('Finished: can press CTRL+C at DOS prompt')");
        Print.dialog("Check if Matlab finished");
        // Pauses so the user can confirm that MATLAB finished before the temporary file is read.
        IO.pause();

        // open tempfile, add class
        String [] t = IO.readArrayOfStringsFromFile(tempFile);
        Print.dialog(t.length + " instances processed.");
        IO.pause();
        Attribute attribute = inInstances.classAttribute();
        // Line i of the temporary file is taken to belong to instance i, so the order of rows must
        // match the order of instances. The class index is turned back into its label text.
        for (int i = 0; i < t.length; i++) {
            Instance instance = inInstances.instance(i);
            t[i] += "," + attribute.value((int)instance.classValue());            
        }
        IO.writeVectortoASCIIFile(outputFile, t);
        
        // delete temp
        new File(tempFile).delete();
        
        Print.dialog("Finished.");
        
        System.exit(0);
    }
}
