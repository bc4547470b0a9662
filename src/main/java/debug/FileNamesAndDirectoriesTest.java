/*
 * Prints the parent directory and name of a fixed path and whether it is a directory or a regular
 * file, then creates any missing directories along that path.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.Print;

import java.io.File;

public class FileNamesAndDirectoriesTest
{
   public static void main(String[] args)
   {
      String path = "c:/temp/htk/pinto/License";
      String onlyDir = FileNamesAndDirectories.getParent(path);
      Print.dialog(onlyDir);
      File file = new File(path);
      if (file.isDirectory())
         Print.dialog("It's directory");
      if (file.isFile())
         Print.dialog("It's normal file");
      Print.dialog("Name: " + file.getName());
      // mkdirs also returns false when the directory already exists, so a second run reaches
      // End.throwError.
      if (!file.mkdirs())
         End.throwError("Writing subdirectories for path = " + file.toString());
   }
}
