/*
 * Listener thread on fixed TCP port 9945 that accepts connections and drops any whose remote
 * address differs from the master host. Each remaining socket goes to a new TMasterSocketReader
 * running on its own thread.
 */
package com.alvorio.app.access.library;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TMasterServer extends Thread{

    private static final int port = 9945;
    private final String masterHost;

    //Constructor: only masterHost (this machine when null) may bind access points
    public TMasterServer(String masterHost){
        this.masterHost = masterHost;
        setPriority(Thread.MAX_PRIORITY);
        setName(this.getClass().getSimpleName());
    }

    @Override
    public void run(){

        try{

            // A null host resolves to the loopback address, so only local connections are kept.
            InetAddress master=InetAddress.getByName(masterHost);
            ServerSocket listener=new ServerSocket(port);
            try{
                while(true){
                    Socket clientSocket=listener.accept();
                    if(!clientSocket.getInetAddress().equals(master)){
                        clientSocket.close();
                        continue;
                    }
                    
                    TMasterSocketReader reader = new TMasterSocketReader(clientSocket);
                    
                    Thread t = new Thread(reader);
                    t.start();
                }
            }
            finally{

                // The accept loop has no exit, so the listener closes only after accept throws.
                listener.close();
            }

        }
        catch(IOException ioe){

            // Any IOException ends this thread, and nothing here restarts listening.
            System.out.println("IOException on socket listen: "+ioe);
            ioe.printStackTrace();
        }

    }
    
}
