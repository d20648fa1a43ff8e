/*
 * Builds device identity details from an archive on disk, but only when no user device name has
 * been set yet. The constructor reads the identity file found from the archive path, then runs a
 * feature step that currently does nothing. The identity step takes the device and fixture names
 * from fixed line positions in that file. If reading fails, the names are left unset.
 */
package devices;

import application.QPSFile;

import norroRen.DeviceInfoBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ArchiveDeviceInfo extends DeviceInfoBase {

    public ArchiveDeviceInfo(String archivePath) {
        readIdInfo(archivePath);
        readFeatureInfo(archivePath);
    }

    private void readFeatureInfo(String deviceNameStr){

    }

    private void readIdInfo(String archivePath){

        if(this.getUserDeviceName() == null) {

            File fileSetIdFile = getIdFileFromPath(archivePath);


            try {
                BufferedReader reader = new BufferedReader(new FileReader(fileSetIdFile));


                // The first two lines are skipped, so the device name must be on line three and
                // the fixture name on line four.
                reader.readLine();
                reader.readLine();
                String deviceNameString = QPSFile.device(reader.readLine());
                String fixtureNameString = QPSFile.fixture(reader.readLine());
                reader.close();

                if (deviceNameString != null) {
                    // This keeps the text after the first underscore, so "abc_XYZ" becomes "XYZ";
                    // with no underscore, indexOf returns -1, pos is 0 and the whole string is
                    // kept.
                    int pos = deviceNameString.indexOf("_") + 1;
                    setUserDeviceName(deviceNameString.substring(pos));
                } else {
                    setUserDeviceName(deviceNameString);
                }

                // A missing fixture is stored as an empty string rather than null.
                if(fixtureNameString!=null)
                    setFixtureName(fixtureNameString);
                else
                    setFixtureName("");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
