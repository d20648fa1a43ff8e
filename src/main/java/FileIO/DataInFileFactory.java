package FileIO;

import sparseData.SparseDataInFile;

public class DataInFileFactory {
    
    
    
    /**
     * The check ignores case, so a "DATA001" prefix also gives a sparse file.
     */
    public static DataInFileBase newDataInFile(String baseDir, String fileName) {
        //names under the data001 base directory are sparse data files
        if ((inferBaseDir(fileName).toLowerCase()).equals("data001")) {
            
            return new SparseDataInFile(baseDir, fileName);
        } else {
            
            return new StreamInFile(baseDir, fileName);
        }
        
        
    }
    
    /**
     * A name shorter than seven characters throws StringIndexOutOfBoundsException.
     */
    public static String inferBaseDir(String fileName) {                                       //the first seven characters name the base directory
        return fileName.substring(0, 7);
    }
    
}
