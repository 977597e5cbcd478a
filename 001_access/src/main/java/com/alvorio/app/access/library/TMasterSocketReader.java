/*
 * Serves one socket from the master and lets the master validate media codes for one access point.
 * The reader thread in run parses incoming lines. A line starting "S" is a watchdog answered with
 * "SA", "APT<code>" binds the access point with that logical code, and "P" carries a validation
 * result. ValidateMediaCode runs on another thread, sends the code and polls the result field that
 * processResult fills. When the stream ends or fails, the bound access point is detached and
 * locked.
 */
package com.alvorio.app.access.library;

import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.AptContainer;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.plugin.IMediaCodeValidator;
import com.alvorio.service.dataobject.DOCmd_Validate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class TMasterSocketReader implements Runnable, IMediaCodeValidator {

    private final Socket socket;
    private PrintWriter out;
    private BufferedReader in;

    /**
     * Shared between two threads: the reader thread sets it, and the validating thread clears it
     * before each request and waits for it.
     */
    private DOCmd_Validate lastValidateResult = null;
    private AccessPointBase apt = null;

    TMasterSocketReader(Socket socket){
        this.socket=socket;
    }
    
    

    @Override
    public DOCmd_Validate ValidateMediaCode(String accessPointId, AccessPointBase apt, String mediaCode, LookupItem operatorCmd, AccessPointBase.AptReadDataType dataType, AccessPointBase.AptAccessType accessType, boolean includeLastUsage, boolean skipBioCheck, LookupItem userUsageType, String userUsageId) {
        lastValidateResult = null;
        if(accessType == AccessPointBase.AptAccessType.Exit) {
            sendMessage("@" + mediaCode);
        }else {
            sendMessage("#" + mediaCode);
        }
        
        //Wait up to 10 seconds for the result
        int antiLoop = 0;
        // antiLoop counts waited milliseconds, so 200 sleeps of 50 ms reach the 10000 limit.
        while(lastValidateResult == null && antiLoop < 10000){
            JvThreadUtils.sleep(50);
            antiLoop += 50;
        }
        if(lastValidateResult != null) {
            return lastValidateResult;
        }else {
            // On timeout, a result with code 999 and fixed operator and customer messages is
            // returned instead of null.
            DOCmd_Validate validateResult = new DOCmd_Validate();
            validateResult.Answer.ResultCode.setInt(999);
            validateResult.Answer.OperatorMsg.setString("System Error");
            validateResult.Answer.CustomerMsg.setString("Call the operator");
            validateResult.Answer.Ticket.ProductName.setString("");
            validateResult.Answer.Reentry.setBoolean(false);
            validateResult.Answer.Flash.setBoolean(false);

            return validateResult;
        }
    }

    
    
    /**
     * Needs out, which run assigns, so this works only after run has opened the streams; '\r' ends
     * each message.
     */
    void sendMessage(String msg){
        out.write(msg+'\r');
        out.flush();
    }
   
    @Override
   @SuppressWarnings({"CallToThreadDumpStack","UseSpecificCatch"})
   public void run(){

       try{
           out=new PrintWriter(socket.getOutputStream(),true);
           out.flush();
           in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
            

           String message="";
           do{
               // The loop ends on a null from readLine at end of stream, because isConnected stays
               // true once the socket has connected.
               message=in.readLine();
               if((message != null)){
                   if(message.startsWith("S")) {
                        processWatchdog(message);
                   }else if(message.startsWith("APT")) {
                       processConnect(message);
                   }else if(message.startsWith("P")) {
                       processResult(message);
                   }
               }
           
           }while(socket.isConnected() && message != null);
           message="";
       }
       catch(IOException ioe){
            System.out.println("IOException on socket listen: "+ioe);
            ioe.printStackTrace();
       }
       finally{
           // Whatever ends the loop, the access point this connection bound is detached from this
           // validator and locked.
           if(apt != null) {
               apt.setMediaCodeValidator(null);
               apt.setLocked(true);
           }
       }
   }


    
    //////////////////////////////////////////////////////////////////////////
    ////Msgs analysis
    @SuppressWarnings("SleepWhileInLoop")
    private void processWatchdog(String msg)
    {
        sendMessage("SA");
    }
    
    @SuppressWarnings("SleepWhileInLoop")
    private void processConnect(String msg)
    {
        msg = msg.trim();
        // For "APT12" this leaves "12"; replace removes every "APT" in the line, not only the
        // prefix.
        msg = msg.replace("APT", ""); //Remove the APT part
        
        AptContainer cont = AccCtrlManager.getAptContainerByLogicalCode(msg);
        if(cont != null && cont.getAptInstance() != null){
            apt = cont.getAptInstance();
            apt.setMediaCodeValidator(this);
            apt.setLocked(false);
            sendMessage("SA");
        }else{
            // Character 21 is the ASCII NAK, sent when no container or instance matches the code.
            sendMessage(Character.toString((char) 21)); //NAK
        }
    }
    
    @SuppressWarnings("SleepWhileInLoop")
    private void processResult(String msg)
    {
        sendMessage("SA");
        
        // Expects "P", three count digits, then the display text. "P003Gate open" gives count 3,
        // result code 1 and text "Gate open", while "P000..." gives code 200. A line under four
        // characters or a non-numeric count throws and ends the reader.
        String rotStr = msg.substring(1, 4);
        int rotCount = Integer.parseInt(rotStr);
        String dspMsg = msg.substring(4,msg.length());
        
        lastValidateResult = new DOCmd_Validate();
        lastValidateResult.Answer.OperatorMsg.setString(dspMsg);
        lastValidateResult.Answer.CustomerMsg.setString(dspMsg);
        lastValidateResult.Answer.Ticket.ProductName.setString("");
        lastValidateResult.Answer.Reentry.setBoolean(false);
        lastValidateResult.Answer.Flash.setBoolean(false);
        if(rotCount > 0) {
            lastValidateResult.Answer.ResultCode.setInt(1); 
        }else {
            lastValidateResult.Answer.ResultCode.setInt(200); 
        }
        
    }
    
    

}
