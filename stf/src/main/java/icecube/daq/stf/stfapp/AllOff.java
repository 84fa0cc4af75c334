/*
 * Looks up the DOMHubCom service named domhubapp over RMI on the host given as the sole argument
 * and, if that hub reports at least one DOM, powers down all its channels.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.domhub.common.DOMHubCom;

import java.rmi.Naming;

public class AllOff 
{
  
  public AllOff() 
  {

 
  }

  public static void main(String[] args) 
  {
    
    if(args.length != 1) {
      System.out.println("usage: AllOff domhub_host");
      return;
    }
    
    String host = args[0];
    
    String dhName = "rmi://" + host + "/" + "domhubapp";
    DOMHubCom rmiClient;
    try {
      rmiClient = (DOMHubCom) Naming.lookup(dhName);
      if(rmiClient.getDOMStatusList().getDOMCount() > 0) {
	rmiClient.powerDownAllChannels();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
    

  }  
  
}
