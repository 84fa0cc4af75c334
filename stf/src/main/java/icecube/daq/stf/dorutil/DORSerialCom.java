package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.messaging.StreamSerialCom;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Creates a serialcom channel from a DOR card
*/

public class DORSerialCom extends StreamSerialCom
{
    private String dom;
    private RandomAccessFile raf;
    
    protected DORSerialCom()
    {
    }
    /**
     * Create DOM serial communication object     
     * * @param dor * DOR ID string: i.e. 10A,23B,41B
     */
    public DORSerialCom( String dor )
    {
        // Trimming and upper-casing make "10a " and "10A" the same descriptor.
        dom = dor.trim().toUpperCase();
    }
    
    public void connect( String name ) throws IOException
    {
        boolean useDorDriver = false;
        String devFN = "/dev/null";
        
        // A non-null raf marks an open channel, so repeated connect calls do nothing.
        if ( raf != null ) return;
        
        try {
            // The presence of /proc/dor selects the device naming scheme. Any exception while
            // checking is treated as absent.
            File dorDriverDir = new File("/proc/dor");
            useDorDriver = dorDriverDir.isDirectory();
        } catch (Exception e) { ; }
        
        if ( useDorDriver ){
            devFN = "/dev/dor/" + dom;
        } else {
            try {
                // The descriptor is read one character at a time: "10A" becomes "/dev/dhc1w0dA".
                // A shorter one names no DOM, and the connect fails.
                devFN = "/dev/dhc" + dom.substring(0, 1) + "w" + 
                    dom.substring(1, 2) + "d" + dom.substring(2, 3);
            } catch (IndexOutOfBoundsException e) {
                throw new IOException("DORSerialCom: invalid dom descriptor: " + dom);
            }
        }
        raf = new RandomAccessFile(new File(devFN), "rw");
        FileDescriptor fd = raf.getFD();
        
        // Input and output share one read-write descriptor. Only input is buffered, at 4096 bytes.
        setInputStream(new BufferedInputStream(new FileInputStream(fd), 4096));
        setOutputStream(new FileOutputStream(fd));
        
        super.connect( name );
        
    }
    
    public void disconnect() throws IOException
    {
        super.disconnect();
        // The superclass disconnects first, and then the descriptor shared by both streams is
        // released, and a later connect opens it again.
        raf.close();
        raf = null;
    }
    
}
