/*
 * Routes call audio through a Bluetooth headset by holding the HEADSET profile proxy and starting
 * voice recognition on the first connected headset. The constructor and switchAudioToBt() request
 * the proxy asynchronously. m_oBtServCon then stores the proxy, checks for a connected headset and
 * reports the result to the optional BtServListener. When a listener is given, the AudMonRun
 * thread polls the SCO state of AudioManager and calls onBtExit() once the link drops.
 * switchAudioToNormal(), release() and finalize() stop recognition and close the proxy, and
 * outside code gets instances through createInstance().
 */
package com.prilaren.cvc;

import java.util.List;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Contacts;

import com.prilaren.utility.Log;

/**
 * Bluetooth manager 
 * 
 */
public class BtManager {
    ////////////////////////////////////
    ////////// Public Members //////////
    ////////////////////////////////////
    static public final int PRIORITY_AUTO = 100;

    static public final int PRIORITY_OFF = 0;

    static public final int AUDIO_STATE_DISCONNECTED = 0;

    static public final int AUDIO_STATE_CONNECTED = 1;

    static public final int RESULT_FAILURE = 0;

    static public final int RESULT_SUCCESS = 1;

    static public final int RESULT_CANCELED = 2;

    static public final int STATE_ERROR = -1;

    static public final int STATE_DISCONNECTED = 0;

    static public final int STATE_CONNECTING = 1;

    static public final int STATE_CONNECTED = 2;

    //////////////////////////////////////
    ////////// Private Members //////////
    /////////////////////////////////////
    private Context         m_oContext     = null;

    /**
     * Headset profile proxy, non-null only between onServiceConnected and a close or disconnect;
     * every method that touches the headset checks it first.
     */
    private BluetoothHeadset m_oBtServ      = null;

    /**
     * The first connected headset as cached by getState(); start/stopVoiceRecognition() target
     * this device.
     */
    private BluetoothDevice m_oDevice     = null;

    private BtServListener  m_oListener    = null;

    /**
     * Monitor thread, created only when a listener exists; it is stopped and cleared when the
     * service finds no headset, or on release.
     */
    private AudMonRun       m_oAudThr      = null;

    /**
     * Callback for getProfileProxy(); it runs when the system hands over or withdraws the proxy,
     * not when the request is made.
     */
    private BluetoothProfile.ServiceListener m_oBtServCon = new BluetoothProfile.ServiceListener()
    {
        public void onServiceConnected(int profile, BluetoothProfile iserv)
        {
            boolean bBt = false;

            // Waits 10 ms for each try until the headset proxy is set.
            while (m_oBtServ == null)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }

                m_oBtServ = (BluetoothHeadset) iserv;
            }

            // getState() also caches the connected device that startVoiceRecognition() uses, so it
            // must run before that call.
            if (getState() == STATE_CONNECTED)
            {
                startVoiceRecognition();
                bBt = true;

                Log.i("With blue-tooth headset peripheral");
            }
            else
            {
                Log.i("Without blue-tooth headset peripheral");
            }

            if (m_oListener != null)
            {
                m_oListener.onBtServConnected(bBt);
            }

            // Without a headset there is no SCO link to watch, so the monitor thread is stopped;
            // with one it keeps polling so it can report onBtExit().
            if (bBt == false && m_oAudThr != null)
            {
                m_oAudThr.close();
                m_oAudThr = null;
            }

            Log.i("Connected with Bluetooth headset service");
        }

        public void onServiceDisconnected(int profile)
        {
            // Dropping the proxy sends later calls into their "without service" branches instead
            // of using a dead proxy.
            m_oBtServ = null;

            if (m_oListener != null)
            {
                m_oListener.onBtServDisconnected();
            }

            Log.i("Disconnected with Bluetooth headset");
        }
    };

    ////////////////////////////////////
    ////////// Public Methods //////////
    ////////////////////////////////////

    /**
     * Create instance.
     * 
     * @param oContext
     *            The context of Android APP.
     * @param oListener
     *            The listener of bluetooth service.
     * @return Instance of Bluetooth manager. Null if param is invalid.
     */
    public static BtManager createInstance(Context oContext, BtServListener oListener)
    {
        // A null context yields null rather than a manager, because every Bluetooth and audio call
        // here needs it.
        BtManager returnObj = null;
        
        if (oContext == null)
            Log.e("Invalid parameter: Context is null");
        else
            returnObj = new BtManager(oContext, oListener);
        
        return returnObj;
    }
    
    /**
     * Create instance.
     *
     * @param oContext
     *            The context of Android APP.
     *
     * @return Instance of Bluetooth manager.
     */
    public static BtManager createInstance(Context oContext)
    {
        return createInstance(oContext, null);
    }
    
    /**
     * Release instance.
     * 
     * @param oBt
     *            The instance returned from function createInstance().
     */
    public static void releaseInstance(BtManager oBt)
    {
        if (oBt != null)
            oBt.release();
    }

    /**
     * Destroy instance.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // release() nulls each field it closes, so running it here after releaseInstance() repeats
        // nothing.
        release();
        super.finalize();
    }
        
    /**
     * Switch the audio output to Bluetooth headset. Binding is asynchronous: the listener's
     * onBtServConnected() then tells whether a headset is connected.
     * 
     * @return true if the headset service is being bound, false otherwise.
     */
    public boolean switchAudioToBt()
    {
        // An open proxy is closed first so that the new bind runs onServiceConnected again and
        // checks for a headset afresh.
        if (m_oBtServ != null)
        {
            stopVoiceRecognition();
            
            try
            {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, m_oBtServ);
            }
            catch(Exception e)
            {
                Log.w("Unbine bluetooth headset service fail.", e);
            }

            m_oBtServ = null;
        }

        // Returns false when the device has no Bluetooth adapter or the proxy request is refused;
        // true only means the request was accepted.
        if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().getProfileProxy(
            m_oContext, m_oBtServCon, BluetoothProfile.HEADSET) == false)
        {
            Log.e("Unable to connect to Bluetooth headset");
            return false;
        }
        
        return true;
    }
    
    /**
     * Switch the audio output to normal headset (not bluetooth).
     *
     * @return true if success, false otherwise.
     */
    public boolean switchAudioToNormal()
    {
        boolean returnVal = false;
        
        // Returns true only when a proxy was open and is now closed; otherwise nothing changes.
        if (m_oBtServ != null)
        {
            stopVoiceRecognition();
            
            try
            {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, m_oBtServ);
            }
            catch(Exception e)
            {
                Log.w("Unbine bluetooth headset service fail.", e);
            }
            
            m_oBtServ = null;
            returnVal = true;
        }
        else
        {
            Log.e("Without bluetooth headset service.");
        }

        return returnVal;
    }
    
    /**
     * Make a emergency call.
     * 
     * @param isUseID
     *            Use ID or number to call. If true use id and phoneID, otherwise use phoneString.
     * @param phoneString
     *            Phone number for making a call, use it when isUseID is false.
     * @param phoneID
     *            Phone ID of internal contact database, use it when isUseID is true.
     */
    public void makePrivilegedCall(boolean isUseID, String phoneString, int phoneID)
    {
        if (m_oContext != null)
        {
            // FLAG_ACTIVITY_NEW_TASK below is required because the stored context may not be an
            // Activity.
            Intent in = new Intent("android.intent.action.CALL_EMERGENCY");
            // With isUseID true and phoneID 42 the data is the Contacts.Phones URI ending in
            // "/42"; otherwise a number such as 5551234 becomes "tel:5551234".
            in.setData(
                isUseID ? Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, 
                    Long.toString(phoneID)) : Uri.parse("tel:" + phoneString));
            
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_oContext.startActivity(in);
        }
        else
        {
            Log.w("Context is null");
        }
    }

    ////////////////////////////////////
    ////////// Private Methods /////////
    ////////////////////////////////////
    private BtManager(Context oContext, BtServListener oListener)
    {
        m_oContext = oContext;
        m_oListener = oListener;

        // The proxy arrives later through m_oBtServCon; a refused request is only logged, and the
        // manager is left without a headset service.
        if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().getProfileProxy(
            m_oContext, m_oBtServCon, BluetoothProfile.HEADSET) == false)
        {
            Log.e("Unable to connect to Bluetooth headset");
        }

        // The monitor thread only reports to the listener, so no thread is started without one.
        if (m_oListener != null)
        {
            m_oAudThr = new AudMonRun();
            m_oAudThr.start();
        }
    }

    private void release()
    {
        if (m_oBtServ != null)
        {
            stopVoiceRecognition();
            
            try
            {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, m_oBtServ);
            }
            catch (Exception e)
            {
                Log.w("Unbine bluetooth headset service fail.", e);
            }
            
            m_oBtServ = null;
        }
        
        if (m_oAudThr != null)
        {
            m_oAudThr.close();
            m_oAudThr = null;
        }
    }

    /**
     * Returns STATE_ERROR when no proxy exists or the query throws. Otherwise only the first
     * connected device counts, and m_oDevice is overwritten, possibly with null.
     */
    private int getState()
    {
        int returnVal = STATE_ERROR;

        if (m_oBtServ != null)
        {
            try
            {
                List<BluetoothDevice> oDevices = m_oBtServ.getConnectedDevices();
                m_oDevice = (oDevices.isEmpty() ? null : oDevices.get(0));
                returnVal = (m_oDevice != null ? STATE_CONNECTED : STATE_DISCONNECTED);
            }
            catch (RuntimeException e)
            {
                Log.e("Query bluetooth state fail", e);
            }
        }
        else
        {
            Log.w("Without bluetooth headset service.");
        }

        return returnVal;
    }
    
    /**
     * Returns false when there is no proxy or the call throws; otherwise the result comes from the
     * headset service.
     */
    private boolean startVoiceRecognition()
    {
        boolean returnVal = false;

        if (m_oBtServ != null)
        {
            try
            {
                returnVal = m_oBtServ.startVoiceRecognition(m_oDevice);
            }
            catch (RuntimeException e)
            {
                Log.e("Start recognition fail", e);
            }
        }
        else
        {
            Log.w("Without bluetooth headset service.");
        }

        return returnVal;
    }

    private boolean stopVoiceRecognition()
    {
        boolean returnVal = false;

        if (m_oBtServ != null)
        {
            try
            {
                returnVal = m_oBtServ.stopVoiceRecognition(m_oDevice);
            }
            catch (RuntimeException e)
            {
                Log.e("Stop recognition fail", e);
            }
        }
        else
        {
            Log.w("Without bluetooth headset service.");
        }

        return returnVal;
    }

    public interface BtServListener
    {
        /**
         * Bluetooth service connected.
         * 
         * @param bIsBtHeadset
         *            True if bluetooth headset connected, false otherwise.
         */
        void onBtServConnected(boolean bIsBtHeadset);

        /**
         * Bluetooth service disconnected.
         */
        void onBtServDisconnected();

        /**
         * Bluetooth headset disconnected.
         */
        void onBtExit();
    }

    /**
     * Bluetooth audio monitor thread.
     * 
     */
    private class AudMonRun extends Thread
    {
        private AudioManager m_oAudMgr = null;

        /**
         * volatile so that a close() call from another thread is seen by the polling loop.
         */
        private volatile boolean m_bStop = false;

        protected AudMonRun()
        {
            m_oAudMgr = (AudioManager) m_oContext.getSystemService(Context.AUDIO_SERVICE);
        }

        public void start()
        {
            m_bStop = false;
            
            // Without an AudioManager the thread is never started, and close() then only sets the
            // flag.
            if (m_oAudMgr != null)
                super.start();
        }

        public void close()
        {
            m_bStop = true;
        }

        @Override
        public void run()
        {
            // Phase flag: the thread polls every 10 ms until SCO is first seen on, then every 250
            // ms.
            boolean bWaitForInit = true;
            long    lOn          = 0L;

            while (m_bStop == false)
            {
                try
                {
                    sleep(bWaitForInit ? 10 : 250);
                }
                catch (InterruptedException e)
                {
                }

                if (m_oAudMgr.isBluetoothScoOn())
                {
                    if (bWaitForInit)
                    {
                        bWaitForInit = false;
                        lOn = System.currentTimeMillis();
                    }
                }
                else
                {
                    Log.d("Audio state: BT off");

                    // An off reading counts only once 500 ms have passed since SCO was first seen
                    // on. For example, if SCO is first seen on at t=1000 ms, an off reading at
                    // t=1250 is ignored, and one still off at t=1500 fires onBtExit() and ends the
                    // thread.
                    if (bWaitForInit == false && lOn > 0 
                        && (System.currentTimeMillis() - lOn) >= 500)
                    {
                        if (m_oListener != null)
                            m_oListener.onBtExit();

                        break;
                    }
                }
            }
        }
    }
}
