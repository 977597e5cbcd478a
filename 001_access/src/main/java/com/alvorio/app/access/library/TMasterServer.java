package com.alvorio.app.access.library;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TMasterServer extends Thread{

    private static final int port = 9945;

    //Constructor
    public TMasterServer(){
        setPriority(Thread.MAX_PRIORITY);
        setName(this.getClass().getSimpleName());
    }

    @Override
    public void run(){

        try{

            ServerSocket listener=new ServerSocket(port);
            try{
                while(true){
                    Socket clientSocket=listener.accept();
                    
                    TMasterSocketReader reader = new TMasterSocketReader(clientSocket);
                    
                    Thread t = new Thread(reader);
                    t.start();
                }
            }
            finally{

                listener.close();
            }

        }
        catch(IOException ioe){

            System.out.println("IOException on socket listen: "+ioe);
            ioe.printStackTrace();
        }

    }
    
}
