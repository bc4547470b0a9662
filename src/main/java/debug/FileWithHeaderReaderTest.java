/*
 * Opens a file that has a header, lists its header properties on standard output, then dumps the
 * remaining binary data as doubles. The loop asks available() for the byte count, reads that many
 * whole eight-byte doubles, and asks again. Any exception ends the dump with a stack trace.
 */
package debug;

import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;

import java.io.DataInputStream;

/**
 *  Tests the FileWithHeaderReader class.
 */
public class FileWithHeaderReaderTest
{
   /**
    *  Main method of this class.
    */
   public static void main(String[] args)
   {
      String fileName = "test.sop";
      FileWithHeaderReader fileWithHeaderReader =
         new FileWithHeaderReader(fileName);
      HeaderProperties propertiesHeader =
         fileWithHeaderReader.getHeaderProperties();
      DataInputStream binaryData =
         fileWithHeaderReader.getDataWithoutHeader();
      propertiesHeader.list(System.out);
      try
      {
         while (true)
         {
            int numberOfBytesAvailable = binaryData.available();
            System.out.println("nnumberOfBytesAvailable = " +
               numberOfBytesAvailable);
            // The dump stops once available() reports fewer than eight bytes left.
            if (numberOfBytesAvailable < 8)
               break;
            // Integer division drops a partial trailing double: for example, 20 bytes give 2
            // doubles and leave 4 bytes, which the next pass treats as too few.
            int numberOfDoublesAvailable = numberOfBytesAvailable/8;
            for (int i=0; i<numberOfDoublesAvailable; ++i)
               System.out.println(binaryData.readDouble());
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
