/*
 * Builds a text script of function calls in a fixed 4096-byte buffer and sends it, with an
 * application ID, through VelronexMobile when exec runs. The factory methods choose the ID;
 * addFunction, verify and viaGfxScreen append call text in the order they are invoked; and GetMap
 * switches exec to a map request instead. Hexify and Dehexify convert strings to and from two
 * uppercase hex digits per character.
 */
package com.velronex.tsm;

import android.content.Context;

import java.nio.ByteBuffer;

public class TSM {
    public static TSM LAP(Context ctx){
        return new TSM(ctx, eAM_APP_LAP);
    }

    public static TSM Internal(Context ctx){
        return new TSM(ctx, eAM_APP_GENERIC);
    }

    public static TSM Internal(Context ctx, int appId){
        return new TSM(ctx, appId);
    }

    /**
     * Appends name(args); as bytes in the default charset, e.g. ("f", "1") adds f(1); a null or
     * empty name adds nothing, and a null args becomes ().
     */
    public TSM addFunction(String name, String args) {
        if(null == name) return this;
        if(0 == name.length()) return this;
        if(null == args) args = "";

        m_Script.put(name.getBytes());
        m_Script.put("(".getBytes());
        m_Script.put(args.getBytes());
        m_Script.put(");".getBytes());
        return this;
    }

    public TSM addFunction(String name){
        if(null == name) return this;
        if(0 == name.length()) return this;

        m_Script.put(name.getBytes());
        m_Script.put("();".getBytes());
        return this;        
    }

    /**
     * Appends _verify(); and clears the map flag, so whichever of verify and GetMap is called last
     * decides what exec does.
     */
    public TSM verify(){
        m_Script.put(DO_VERIFY.getBytes());
        m_bGetMap = false;
        return this;
    }

    public TSM GetMap(){
        m_bGetMap = true;
        return this;        
    }

    /**
     * Sends only the bytes written so far, from the start of the array up to the position; nothing
     * here resets the buffer, so a second exec resends the same script plus anything appended
     * since.
     */
    public int exec(){
        if(m_bGetMap){
            return m_am.AMApplication_LAP_Get_Map();
        }else{
            return m_am.AMCallInternalApp(m_iAppID, m_Script.array(), m_Script.position(), null);            
        }
    }


    public TSM viaGfxScreen(String encodedPasscode){
        m_Script.put(VIA_GFX_SCREEN.getBytes());
        addEncodedPasscode(encodedPasscode);
        return this;            
    }
    

    /**
     * Encodes only the low 8 bits of each char as two uppercase hex digits, e.g. "AB" gives
     * "4142"; null gives null.
     */
    static public String Hexify(String plainText) {
        if(null == plainText) return null;
        if(0 == plainText.length()) return "";

        StringBuffer hexBuffer = new StringBuffer();

        for(int i = 0; i < plainText.length(); i++){
            char b = plainText.charAt(i);

            int hi = (b >> 4) & 0xF;
            int lo = (b    ) & 0xF;
            hexBuffer.append(HEX.charAt(hi));
            hexBuffer.append(HEX.charAt(lo));
        }

        return hexBuffer.toString();
    }

    static public String Dehexify(String hex) {
        if(null == hex) return null;
        if(0 == hex.length()) return "";
        // An odd length, or any character outside 0-9 and uppercase A-F, returns the marker text
        // rather than throwing, so lowercase hex is rejected.
        if( (hex.length() & 0x00000001) == 1) return "<invalid input>";

        StringBuffer plainBuffer = new StringBuffer();

        for(int i = 0; i < hex.length(); i += 2){
            char hiNibbleChar = hex.charAt(i);
            char loNibbleChar = hex.charAt(i+1);

            int hiNibble = HEX.indexOf(hiNibbleChar);
            if(hiNibble < 0) return "<invalid input>";
            hiNibble <<= 4;         
            
            int loNibble = HEX.indexOf(loNibbleChar);
            if(loNibble < 0) return "<invalid input>";

            char b = (char)(hiNibble | loNibble);

            plainBuffer.append(b);
        }

        return plainBuffer.toString();
    }

    private TSM(Context ctx, int appId){
        m_am = new VelronexMobile(ctx);
        if(!m_am.AM2ClientLibraryLoaded()){
            AuthLog.error("TSM", "error: the True Suite Mobile system is not properly installed!");
        }
        m_iAppID = appId;
        // Every append goes into this fixed buffer, and writing past 4096 bytes throws
        // BufferOverflowException.
        m_Script = ByteBuffer.allocate(AMClient.AM_MAX_CREDENTIAL_SIZE);
    }

    private void addEncodedPasscode(String passcode){
        m_Script.put("(".getBytes());
        if(null != passcode){
            for(int i = 0; i < passcode.length(); i++){
                // Each char becomes at least two uppercase hex digits, e.g. the passcode "12"
                // makes viaGfxScreen append _via_screen(3132);.
                m_Script.put(String.format("%02X", (int) passcode.charAt(i)).getBytes());
            }
        }
        m_Script.put(");".getBytes());
    }

    private ByteBuffer m_Script = null;
    private boolean m_bGetMap = false;

    private VelronexMobile m_am = null;
    private int m_iAppID = 0;

    private static final String DO_VERIFY = "_verify();";
    private static final String VIA_GFX_SCREEN = "_via_screen";
    private static final String HEX = "0123456789ABCDEF";

    private static final int eAM_APP_NONE = 0;
    private static final int eAM_APP_LAP = 1;
    private static final int eAM_APP_GENERIC = 98;
}
