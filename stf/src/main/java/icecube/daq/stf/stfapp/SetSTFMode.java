package icecube.daq.stf.stfapp;

import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;

import java.rmi.Naming;

public class SetSTFMode {

    public SetSTFMode() {
    }

    public static void main(String args[]) {
        if(args.length < 1 || args.length > 2 ) {
            System.out.println("usage: SetSTFMode domhub_host [card]");
            return;
        }
        String hubhost = args[0];
        String hubURL = "rmi://" + hubhost + "/domhubapp";
        int card = -1;
        // This parse is outside the try block, so a non-numeric card argument throws
        // NumberFormatException out of main.
        if(args.length == 2) card = Integer.valueOf(args[1]).intValue();
        try {
            DOMHubCom hub = (DOMHubCom) Naming.lookup(hubURL);
            if(hub.getDOMStatusList().getDOMCount() == 0) hub.powerUpAllChannels();
            // The list is fetched again so that DOMs powered up just above are counted.
            DOMStatusList doms = hub.getDOMStatusList();
            for(int i=0; i<doms.getDOMCount();i++) {
            	DOMStatus ds = doms.getDOMStatus(i);
                // A card of -1 means no card filter, so every DOM is handled.
                if(card != -1 && ds.getCard() != card) continue;
                byte useCase = (byte)2;
                DOMStatus reservedDOM = hub.reserveDOM(ds.getDOMID(), useCase);
                if(reservedDOM.getDOMRunState() != (byte)3) {
                    reservedDOM = hub.chgDOMRunState(reservedDOM.getDOMID(),useCase,(byte)3);
                }
                hub.closeServerChannel(reservedDOM.getDOMID(),(byte)2,(byte)4);
                DOMSocketChannel s = hub.getServerChannel(reservedDOM.getDOMID(),useCase,(byte)4);
                System.out.println(s.getHost()+"\t"+(s.getPort()-3000)+
                                   "\t"+reservedDOM.getCard()+"\t"+reservedDOM.getChannel()+"\t"+reservedDOM.getSubchannel());
            }
        } catch(Exception e) {
           // Any failure, even on a single DOM, ends the whole loop; the trace goes to standard
           // output.
           e.printStackTrace(System.out);
        }
    }

}
