package icecube.daq.domhub.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

public class CabledChannelStatusList implements Serializable {
  private ArrayList cabledChannelStatusList = new ArrayList();
  /**
   * One shared cursor serves both adding and reading. add inserts before the cursor, so a
   * just-added element is reached by previous(), not next(). An iterator can't be serialized, so
   * its position is written in its place and the cursor is rebuilt there when read.
   */
  transient ListIterator it = cabledChannelStatusList.listIterator();

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeInt(it.nextIndex());
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    it = cabledChannelStatusList.listIterator(in.readInt());
  }

  public void addCabledChannelStatus(CabledChannelStatus c) {
    it.add(c);
  }

  public boolean hasNext() {
    return it.hasNext();
  }
  
  public CabledChannelStatus next() {
    return (CabledChannelStatus)it.next();
  }

  public CabledChannelStatus previous() {
    return (CabledChannelStatus)it.previous();
  }

}
