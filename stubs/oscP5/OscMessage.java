// Stand-in for oscP5.OscMessage (the oscP5 library, which no registry here serves): an OSC address
// and its arguments, turned into a JavaOSC message when it is sent.
package oscP5;

import java.util.ArrayList;

import com.illposed.osc.OSCMessage;

public class OscMessage {

  final String adresse;
  final ArrayList<Object> arguments = new ArrayList<Object>();

  public OscMessage(String address) {
    adresse = address;
  }

  public void add(float value) {
    arguments.add(value);
  }

  public void add(int value) {
    arguments.add(value);
  }

  OSCMessage versJavaOsc() {
    return new OSCMessage(adresse, arguments);
  }
}
