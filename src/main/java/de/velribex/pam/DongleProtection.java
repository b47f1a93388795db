package de.velribex.pam;

import Aladdin.Hasp;

import java.nio.charset.Charset;

import javax.swing.JOptionPane;

/**
 * Handles the login to a Sentinel dongle (SRM or HASP) and reads the licence
 * information from it.
 */
public class DongleProtection {

    public static final String DONGLE_ERROR_STRING = "Sentinel Dongle Error.";

    private static final String VENDOR_CODE =
        new String("VENDOR_CODE_PLACEHOLDER" );
    private DongleMode mode = DongleMode.UNKNOWN_DONGLE_MODE;
    
    private Hasp hasp;
    private int loginStatus;
    private static final int HASP_MEM_SIZE = 48;
    private static final int SRM_MEM_SIZE = 112;

    public DongleProtection(long feature) {
    	// uses either a traditional HASP id or an alternative one that does not clash with the traditional ids and an addon that makes it a SRM dongle
    	hasp = new Hasp(feature);
    	hasp.login(VENDOR_CODE);
    	loginStatus = hasp.getLastError();

    	if (loginStatus == Hasp.HASP_STATUS_OK) {
    		// it is SRM
    		mode = DongleMode.SRM_DONGLE_MODE;
    	}

    	// and if not continue initializing the hasp dongle
    	if (31 == loginStatus) {
    		// reinit with hasp id
    		hasp = null;
    		long progNum = feature |0xFFFF_FFFF_FFFF_0000L;
    		hasp = new Hasp(progNum);
    		hasp.login(VENDOR_CODE);
    		loginStatus = hasp.getLastError();
    		if (loginStatus == Hasp.HASP_STATUS_OK) {
    			// it is a HASP
    			mode = DongleMode.HASP_DONGLE_MODE;
    		}
    	}
    	if (loginStatus != Hasp.HASP_STATUS_OK) {
    		showErrorMessage(loginStatus);
    	}
    }

    public boolean isLoginOk() {
    	if (loginStatus == Hasp.HASP_STATUS_OK) {
    		return true;
    	}

    	return false;
    }

    public void logout() {
        if (loginStatus == Hasp.HASP_STATUS_OK) {
            hasp.logout();
        }
    }

    /**
     *
     * @return a string with the licence information or DONGLE_ERROR_STRING if there was a problem with the dongle.
     */
    public String getHaspLicence() {
        String licenceText;
        int MEMSIZE;
        
        MEMSIZE = ( (mode == DongleMode.SRM_DONGLE_MODE) ? SRM_MEM_SIZE : HASP_MEM_SIZE);
     
        byte[] membuffer = new byte[MEMSIZE];
        if ((mode == DongleMode.HASP_DONGLE_MODE)) {
        	hasp.read(65520L, 0, membuffer);
        }
        else {
            hasp.read(65525L,0,membuffer);
        }
        int status = hasp.getLastError();
        if (status != Hasp.HASP_STATUS_OK) {
        	showErrorMessage( status );	
            return DongleProtection.DONGLE_ERROR_STRING;
        }
        licenceText = new String(membuffer,Charset.forName("UTF-8"));
        return licenceText.trim();
    }

    private void showErrorMessage(int status) {
        String modeStr;
        modeStr = switch (mode) {
            case HASP_DONGLE_MODE -> "HASP";
            case SRM_DONGLE_MODE -> "SRM";
            default -> ((7==loginStatus)?"Dongle not found":"unknown");
        };

        StringBuilder msg = new StringBuilder().append( Translation.getDefault().getText("DongleNotRead") );
        msg.append("\n(Error code: ").append(status).append(", mode: ").append(modeStr).append(")");
        
      JOptionPane.showMessageDialog(null, msg.toString()
                                      ,null,JOptionPane.ERROR_MESSAGE);
    }

    private enum DongleMode
    {
        UNKNOWN_DONGLE_MODE,
        HASP_DONGLE_MODE,
        SRM_DONGLE_MODE
    }
}
