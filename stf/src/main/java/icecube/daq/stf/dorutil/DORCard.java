package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.util.List;

/** Interface providing detection of cards */
public interface DORCard
{
       /**
     * Get list of all dom pairs         
     * @return pairs <CODE>List</CODE> of <CODE>DORPair</CODE> objects
     */
    public List getPairs();
    /**
     * Get dor card number     */
    public int getNumber();
    /**
     * Get dor card fpga version     
     * @return revision string
     * @throws DHDriverException on error parsing files     
     */
    public String getFpgaVersion() throws DHDriverException;
}
