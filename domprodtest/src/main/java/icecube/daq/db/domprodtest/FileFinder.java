package icecube.daq.db.domprodtest;

import java.io.File;

/**
 * Find a file in a list of directories.
 */
public abstract class FileFinder
{
    /**
     * Find the first readable file.
     *
     * @param paths directories to search, in order; a leading
     *              <tt>$NAME</tt> is replaced by that environment variable
     * @param names file names to look for in each directory
     *
     * @return first readable file (or <tt>null</tt> if none is found)
     */
    public static final File findFile(String[] paths, String[] names)
    {
        for (int i = 0; i < paths.length; i++) {
            String dir = paths[i];
            if (dir.startsWith("$")) {
                int end = dir.indexOf(File.separatorChar);
                if (end < 0) {
                    end = dir.length();
                }

                String value = System.getenv(dir.substring(1, end));
                if (value == null) {
                    continue;
                }
                dir = value + dir.substring(end);
            }

            for (int j = 0; j < names.length; j++) {
                File file = new File(dir, names[j]);
                if (file.isFile() && file.canRead()) {
                    return file;
                }
            }
        }

        return null;
    }
}
