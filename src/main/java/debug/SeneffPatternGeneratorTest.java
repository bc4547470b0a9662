/*
 * Runs an external command named "audmod" many times and echoes every byte it writes to standard
 * output. A second loop goes through even sample counts from 200 to 9998, writing each count and a
 * shift of 1.0 to "am.par". It reruns the command and prints the first line of "curfr.am" beside a
 * frame count computed here. After these loops the program exits with status 1.
 */
package debug;

import edu.ucsd.asr.Audio;
import edu.ucsd.asr.AudioFileReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.PLPRASTAPatternGenerator;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

public class SeneffPatternGeneratorTest {

  public static void main(String[] args) {
      
      for (int i=200; i < 10000; i+=2){
          System.out.println("B");
          runDOS("audmod");
          System.out.println("E");
      }
      
      int samples = 100;
      double shift = 1.0;
      for (int i=200; i < 10000; i+=2){
          samples=i;
          // The sample count and the shift go on separate lines, joined by "\r\n".
          String x = samples +"\r\n"+ shift;
          IO.writeStringToFile("am.par",x);
          SeneffPatternGeneratorTest.runDOS("audmod");
          Vector z = IO.readVectorOfStringsFromFile("curfr.am");
          // With shift 1.0 the factor is 16, so 200 samples give round(168 / 16) + 1 = round(10.5)
          // + 1 = 12.
          int factor = (int)Math.ceil((double)16.0*shift);
          int mycalc = (int)Math.round((double)(samples-32.0)/factor)+1;
          System.out.println(samples + " " +shift+" "+ ((String)z.elementAt(0)) +" my = "+mycalc);
      }
      
      if (true) System.exit(1);
      
      String ptrFile = "C:\\Users\\someuser\\Spock2\\tests\\plp.PTR";
      PLPRASTAPatternGenerator ppg = 
          new PLPRASTAPatternGenerator((HeaderProperties.getPropertiesFromFile(ptrFile)));
      String fileName = "C:/softs/RASTA_~1/Debug/a19.pcm";
      Print.dialog(ppg.toString());

      boolean oisSigned = true;
      boolean obigEndian = true;
      int nsampleSizeInBits = 16;
      float fsampleRate = 8000f;//Hz=samples/sec
      int nchannels = 1;
      AudioFormat audioFormat = new AudioFormat(fsampleRate,nsampleSizeInBits,
        nchannels,oisSigned,obigEndian);
      
      Audio audio = 
          new Audio(AudioFileReader.getAudioInputStreamFromRAWFile(fileName,
          audioFormat));
      Pattern pattern = ppg.getPattern(audio);
      IO.displayPartOfMatrix(pattern.getParameters(),10);
  }
  
   /**
    * Standard output is read one byte at a time until readByte throws EOFException, and only then
    * does the code wait for the process. An interrupt restores the thread's flag, and the finally
    * block closes all three streams and destroys the process.
    */
   public static void runDOS(String command) {
      Process p = null;

      try {
          Runtime r = Runtime.getRuntime();
          p = r.exec(command);
          
          //reads the program's output byte by byte
          DataInputStream bf1= new DataInputStream((p.getInputStream()));

          try {
            while(true){
                byte b = bf1.readByte();
                Print.dialog(""+b);
            }
          } catch (EOFException e) { // EOF
            bf1.close();
          }
          p.waitFor();
      } catch (IOException e) {
          e.printStackTrace();
      } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          e.printStackTrace();
      } finally {
          if (p != null) {
              try {
                  p.getInputStream().close();
                  p.getErrorStream().close();
                  p.getOutputStream().close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
              p.destroy();
          }
      }
  }
  

}
