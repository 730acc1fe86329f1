/*
 * Forwards message/variable pairs to the remote CVCHopperClient service over AIDL. Callers bind
 * with bindService() and queue pairs with setMessage() while the service is connected. Each send()
 * removes the oldest pair and passes it to sendMessage(), and setBlankNum() makes a given number
 * of send() calls do nothing. mHopperConnection sets and clears the service reference, and
 * unbindService() clears both it and the bound flag.
 */
package com.prilaren.cvc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prilaren.CVCHopperClient.ICVCHopperClientService;
import com.prilaren.utility.Log;

import java.util.ArrayList;

public class HopperAgent {
    /**
     * FIFO of pending pairs, guarded by its own lock because send() is not synchronized on the
     * agent.
     */
    private ArrayList<SocketMessage> mMessageQueue    = new ArrayList<SocketMessage>();
    private Context                  mContext         = null;
    private ICVCHopperClientService  mHopperService   = null;
    /**
     * Count of upcoming send() calls to skip; setMessage() resets it to 0.
     */
    private int                      m_iSendIgnored   = 0;
    /**
     * True from a bind that succeeded until unbindService(), connected or not.
     */
    private boolean                  m_bBound         = false;
    /**
     * Static, so failed bind attempts count across all agents. It starts at 3 and a bind is tried
     * while it is >= 0, so four failures in a row (3, 2, 1, 0 down to -1) stop further tries; any
     * success resets it to 3.
     */
    private static int               m_iBindTriesLeft = 3;

    private class SocketMessage
    {
        private String mVariable;
        private String mMessage;

        public SocketMessage(String message, String variable)
        {
            mMessage  = message;
            mVariable = variable;
        }

        public String getMessage()
        {
            return mMessage;
        }

        public String getVariable()
        {
            return mVariable;
        }

        @Override
        public String toString()
        {
            return String.format(
                "SocketMessage : Message = %s, Variable = %s", mMessage, mVariable);
        }
    }
    

    //*********************************************************
    //                      HopperAgent
    //-------------------------------------------------------*/
    public HopperAgent(Context context)
    {
        mContext = context;
    }

    //*********************************************************
    //                      setMessage
    //-------------------------------------------------------*/
    synchronized void setMessage(String message, String variable)
    {
        Log.d("Msg: %s, Var: %s, %s Hopper", 
            message, variable, mHopperService != null ? "with" : "without");

        // A pair set while no service is connected is dropped, not kept for later.
        if (mHopperService != null)
        {
            synchronized (mMessageQueue)
            {
                m_iSendIgnored = 0;
                mMessageQueue.add(new SocketMessage(message, variable));
            }
        }
    }

    //*********************************************************
    //                      bindService
    //-------------------------------------------------------*/
    public void bindService()
    {
        if ((mContext != null) && (m_bBound == false))
        {
            if (m_iBindTriesLeft >= 0)
            {
                Intent in = new Intent();
                in.setComponent(new ComponentName(  // Bind to the Hopper client service
                    "com.prilaren.CVCHopperClient",
                    "com.prilaren.CVCHopperClient.ClientService"));

                boolean bound = mContext.bindService(in, mHopperConnection, Context.BIND_AUTO_CREATE);
                m_bBound = bound;

                m_iBindTriesLeft = bound ? 3 : m_iBindTriesLeft - 1;
                Log.i("Bind Hopper %s", bound ? "succeeded" : "failed");
            }
        }
        else
        {
            Log.d("Hopper service bound already");
        }
    }

    //*********************************************************
    //                      setBlankNum
    //-------------------------------------------------------*/
    public void setBlankNum(int iNum)
    {
        // Negative values clamp to 0. For example, setBlankNum(2) makes the next two send() calls
        // skip and the third one send.
        m_iSendIgnored = iNum > 0 ? iNum : 0;
    }
    //*********************************************************
    //                      send
    //*-------------------------------------------------------*/
    public void send()
    {
        if (m_iSendIgnored > 0)
        {
            --m_iSendIgnored;
            Log.i("Skip the sending requirement");
        }
        else if (mHopperService != null)
        {
            String szMsg = null;
            String szVar = null;
            
            synchronized (mMessageQueue)
            {
                if (mMessageQueue.isEmpty() == false)
                {
                    SocketMessage oMsg = mMessageQueue.get(0);
                    szMsg = oMsg.getMessage();
                    szVar = oMsg.getVariable();
                    mMessageQueue.remove(0);
                }
            }

            // The remote call runs outside the queue lock, so a slow IPC call does not block
            // setMessage().
            if (szMsg != null)
            {
                Log.d("Msg: \"%s\", Var: \"%s\"", szMsg, szVar);

                try
                {
                    if (mHopperService.sendMessage(szMsg, szVar) == false)
                        Log.i("Send message to Hopper failed");
                }
                catch (NullPointerException e)
                {
                    // Perhaps, the client device did not connect to the PC.
                    Log.w("Hopper client without communication with PC, unbind it");
                    // Unbinding clears the service, so later setMessage() and send() calls drop
                    // messages until bindService() succeeds again.
                    unbindService();
                }
                catch (Exception e)
                {
                    Log.e("Send message failed", e);
                }
            }
        }
    }

    //*********************************************************
    //                      unbindService
    //-------------------------------------------------------*/
    public void unbindService()
    {
        if (m_bBound)
        {
            Log.d("Hopper service bound, unbind it");
            mContext.unbindService(mHopperConnection);
            // Cleared here because onServiceDisconnected is not called on an explicit unbind.
            mHopperService = null;
            m_bBound = false;
        }
    }
    
    
    //************************************************************************************
    //                                         mHopperConnection
    //
    //************************************************************************************/
    private ServiceConnection mHopperConnection = new ServiceConnection() 
    {
        //*********************************************************
        //                      onServiceConnected
        //*-------------------------------------------------------*/
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mHopperService = ICVCHopperClientService.Stub.asInterface(service);
            Log.i("");
        }
     
        //*********************************************************
        //                      onServiceDisconnected
        //-------------------------------------------------------*/
        public void onServiceDisconnected(ComponentName className)
        {
            mHopperService = null;
            Log.i("");
        }
    };
}
