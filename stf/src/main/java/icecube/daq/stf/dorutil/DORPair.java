package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.io.IOException;

/**
 *  Interface for dom pairs
 */
public interface DORPair
{
    /**
     * is there a functioning DOM a      
     * @return <CODE>true</CODE> if DOM A is alive     
     */
    public boolean hasDom0() throws DHDriverException;
    /**
     * is there a functioning DOM B      
     * @return <CODE>true</CODE> if DOM B is alive
     */
    public boolean hasDom1()throws DHDriverException;
    /**
     * Get the dor card number.
     */
    public int getCardNumber();
    /**
     * Get dom pair number
     */
    public int getNumber();
    /**
     * Get dom pair devfile name * @param dom which DOM (0/1)
     */
    public String getDevFile( int dom );
    /**
     * get DOR Serial communication object      
     * @param dom which DOM (0/1)     
     * @return <CODE>DORSerialCom</CODE> object     
     * @throws IOException on parsing files     
     */
    public DORSerialCom getSerialCom( int dom ) throws IOException;
    /**
     * Soft boot DOM * @param dom which DOM (0/1)     
     * @throws DHDriverException on soft boot failure
     */
    public void softboot( int dom ) throws DHDriverException;
    /**
     * Are the DOMs plugged in      
     * @return <CODE>true</CODE> if there are DOMs plugged in     
     * @throws DHDriverException on parsing     
     */
    public boolean isPluggedIn() throws DHDriverException;
    /**
     * Is there power      
     * @return <CODE>true</CODE> if there is power     
     * @throws DHDriverException on parsing     
     */
    public boolean isPowered() throws DHDriverException;
    
    /**
     * Set power state * @param power <CODE>true</CODE> if should be on
     * @throws DHDriverException on failure to set power
     */
    public void power( boolean power ) throws DHDriverException;
}
