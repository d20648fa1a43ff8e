/*
 * Builds identity details for a connected device. It sends "<raw name> *idn?" through the IO
 * server and parses the reply lines into key/value pairs. The device name is then checked to set
 * the base class capability flags, and the result is recorded in idnCommandGoodReply. The feature
 * step is empty.
 */
package devices;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import norroRen.DeviceInfoBase;

import java.util.List;

public class LiveDeviceInfo extends DeviceInfoBase {

    public LiveDeviceInfo(QISIOServer qisIO, String rawDeviceNameStr){

        setRawDeviceName(rawDeviceNameStr);
        readIdInfo(qisIO,rawDeviceNameStr);
        readFeatureInfo(qisIO,rawDeviceNameStr);
    }

    private void decodeIDNResponse(List<String> response){

        // A reply of two or fewer lines counts as failed, and the previous map contents are kept.
        if (response.size()<=2){
            idnCommandGoodReply = false;
            return;
        }

        idnResponseMap.clear();
        int pos;
        for (String s: response){
            // pos > 0 skips lines with no colon or a leading colon. The split is at the first
            // colon, so "Fixture: A:B" gives the key "Fixture" and the value "A:B".
            if((pos=s.indexOf(":"))>0){
                String key = s.substring(0,pos).trim();
                String value = s.substring(pos+1).trim();
                idnResponseMap.put(key,value);
            }
        }

        // The serial number is used when present; otherwise the part number is used.
        if (idnResponseMap.get("Serial#")==null){
            idnCommandGoodReply = decodeDevice(idnResponseMap.get("Part#"), idnResponseMap.get("Fixture"));
        }else {
            idnCommandGoodReply = decodeDevice(idnResponseMap.get("Serial#"), idnResponseMap.get("Fixture"));
        }
    }

    private void readIdInfo(QISIOServer qisIO,String rawDeviceNameStr){

        CmdStruct cmd = new CmdStruct();
        cmd.command = rawDeviceNameStr + " *idn?";
        qisIO.executeCommand(cmd);

        decodeIDNResponse(cmd.response);

    }
    private void readFeatureInfo(QISIOServer qisIO, String deviceNameStr){

    }

    private boolean decodeDevice(String deviceName,String fixtureName) {
        // A null name clears the three voltage flags but leaves the stats window flag as it was.
        if (deviceName == null){
            setVoltageSource(false);
            setVoltageSwitch(false);
            setVoltageConfigurable(false);
        }

        if (deviceName == null)
            return false;

        // The match is a case-insensitive prefix. These two families are set up as a switch only,
        // with no configurable source and no simple stats window.
        if (deviceName.toUpperCase().startsWith("QTL2098") || deviceName.toUpperCase().startsWith("QTL2312")) {
            setVoltageSource(false);
            setVoltageSwitch(true);
            setVoltageConfigurable(false);
            setHasSimpleStatsWindow(false);
        }
        else{
            setVoltageSource(true);
            setVoltageSwitch(true);
            setVoltageConfigurable(true);
            setHasSimpleStatsWindow(true);
        }

        return true;
    }
}
