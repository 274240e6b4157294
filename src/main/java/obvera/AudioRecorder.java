/*
 * Records 16-bit mono PCM from the microphone at 44100 Hz on a background thread and publishes a
 * scaled RMS level that callers poll with getLevel. When an output path is set, the thread also
 * writes the raw samples, little-endian, to a temp file in the app's external cache directory.
 * stopRecording then wraps that file in a WAV header at the output path. startRecording must come
 * before stopRecording, and stopping clears the running flag, waits for the thread and releases
 * the AudioRecord before converting, so the temp file is complete when it is copied.
 */
package obvera;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder
{
    private String tag = "Recorder";
    private Context context;
    private AudioRecord audioRecord = null;
    private AudioTrack track = null;
    /**
     * Size in bytes from getMinBufferSize; the read loop uses half of it as a count of shorts, and
     * the WAV copy uses it as its chunk size.
     */
    private int bufferSize = 0;
    private int frameCount = 0;
    private Thread thread = null;
    /**
     * Volatile because the reading thread polls it while startRecording and stopRecording set it
     * from another thread.
     */
    private volatile boolean recording = false;

    private double level;
    private String outputPath;

    public AudioRecorder(Context context)
    {
        this.context = context;
    }

    //write the 44-byte WAV header
    private void writeWavHeader(FileOutputStream out, long packetSize, long totalSize, long sampleRate, int channels, long byteRate)
            throws IOException
    {
        // Multi-byte fields are stored little-endian, low byte first. packetSize is the data
        // length, and totalSize is the data length plus 36, the header bytes after the first
        // eight. Example: one second of audio is 88200 data bytes, giving a totalSize of 88236 and
        // a byteRate of 88200.
        byte[] header = new byte[44];

        //header to WAV format
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte)(totalSize & 0xff); //file size split into 8-bit ints
        header[5] = (byte)((totalSize >> 8) & 0xff);
        header[6] = (byte)((totalSize >> 16) & 0xff);
        header[7] = (byte)((totalSize >> 24) & 0xff);
        header[8] = 'W'; //WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; //fmt chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; //4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; //format = 1
        header[21] = 0;
        // Only the low byte of channels is written; the second byte stays zero.
        header[22] = (byte)channels;
        header[23] = 0;
        header[24] = (byte)(sampleRate & 0xff);
        header[25] = (byte)((sampleRate >> 8) & 0xff);
        header[26] = (byte)((sampleRate >> 16) & 0xff);
        header[27] = (byte)((sampleRate >> 24) & 0xff);
        header[28] = (byte)(byteRate & 0xff);
        header[29] = (byte)((byteRate >> 8) & 0xff);
        header[30] = (byte)((byteRate >> 16) & 0xff);
        header[31] = (byte)((byteRate >> 24) & 0xff);
        // Bytes per sample frame: 2 for mono 16-bit.
        header[32] = (byte)(channels * 16 / 8); // block align
        header[33] = 0;
        header[34] = 16; //16 bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte)(packetSize & 0xff);
        header[41] = (byte)((packetSize >> 8) & 0xff);
        header[42] = (byte)((packetSize >> 16) & 0xff);
        header[43] = (byte)((packetSize >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    //read raw data & copy out to WAV; false when the copy failed
    private boolean copyWavFile(String inFilename, String outFilename)
    {
        FileInputStream in = null;
        FileOutputStream out = null;

        long totalSize = 0;
        long totalPacketSize = 0;
        // These fixed values must match initRecorder's mono, 16-bit, 44100 Hz settings, or the
        // header would describe the data wrongly.
        long sampleRate = 44100;
        int channels = 1;
        long byteRate = 16 * sampleRate * channels / 8; //audio frame byte rate

        try
        {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            // The data length is the temp file's size at this moment, so the file must already be
            // fully written and closed.
            totalPacketSize = in.getChannel().size();
            totalSize = totalPacketSize + 36;

            writeWavHeader(out, totalPacketSize, totalSize, sampleRate, channels, byteRate);

            // Copies in chunks of bufferSize bytes, as set by the last initRecorder call.
            byte[] data = new byte[bufferSize];
            int read;
            while((read = in.read(data)) != -1)
            {
                out.write(data, 0, read);
            }

            in.close();
            out.close();
            return true;
        }
        catch(Exception e)
        {
            Log.e(tag, "Exception copying wav file: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    //init the recorder & create buffer
    private void initRecorder()
    {
        int sampleRate = 44100;
        // Minimum size in bytes that the platform needs for these settings; the read buffer is
        // sized from it.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        //use the mic to record audio, 16 bits per sample, mono, 44.100kHz
    //set recorder configs
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    private void deleteTempFile()
    {
        // Deletes the one fixed temp file; the boolean result of delete is ignored.
        File file = new File(getTempFilePath());
        file.delete();
    }

    private String getOutputPath()
    {
        // A null path, an empty path and /dev/null in any case all give an empty string, which
        // readAudioLoop and stopRecording both read as no file output.
        if(outputPath != null && outputPath.length() > 0)
        {
            if(outputPath.equalsIgnoreCase("/dev/null"))
            {
                return "";
            }
            else
            {
                return outputPath;
            }
        }

        return "";
    }

    private String getTempFilePath()
    {
        // Builds <external storage>/Android/data/<package>/cache and creates it if needed; every
        // recording reuses the same record_temp.raw and overwrites the last one.
        String outputDir = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "Android" +
                File.separator + "data" +
                File.separator + context.getPackageName();

        String cacheDir =  outputDir + File.separator + "cache";

        File cacheDirectory = new File(cacheDir);

        if(!cacheDirectory.exists())
        {
            cacheDirectory.mkdirs();
        }

        File f = new File(cacheDir, "record_temp.raw");
        return f.getAbsolutePath();
    }

    private void readAudioLoop()
    {
        try
        {
            // bufferSize is in bytes, so half of it is the number of 16-bit samples per read.
            short[] buffer = new short[(bufferSize / 2)];
            int amountRead;
            double sum;

            String path = getOutputPath();
            String tempFilePath = getTempFilePath();

            FileOutputStream fos = null;
            DataOutputStream dos = null;

            // The temp file is opened only when an output path is set; otherwise dos stays null
            // and only the level is computed.
            if(path != null && path.length() > 0)
            {
                Log.d(tag, "Opening temp file: " + tempFilePath);
                fos = new FileOutputStream(tempFilePath);
                dos = new DataOutputStream(new BufferedOutputStream(fos));
            }

            while(this.recording)
            {
                amountRead = this.audioRecord.read(buffer,0,buffer.length);
                sum = 0;

                //accumulate the squared samples of the buffer
                for(int i = 0; i < amountRead; i++)
                {
                    // The product is computed as an int before widening; 32768 squared is
                    // 1073741824, which still fits.
                    sum += (double)(buffer[i] * buffer[i]);

                    if(dos != null)
                    {
                        // DataOutputStream writes big-endian, so each sample's bytes are swapped
                        // to give the little-endian PCM that the WAV header declares.
                        dos.writeShort(Short.reverseBytes(buffer[i]));
                    }
                }

                // A zero or negative read (an error code) leaves the previous level unchanged.
                if(amountRead > 0)
                {
                    // Example: samples of constant magnitude 3000 give an RMS of 3000 and a level
                    // of 0.2; an RMS of 15000 or more is clamped to 1.0.
                    this.level = Math.sqrt(sum / amountRead) / 15000; //scaled root mean square

                    while(this.level > 1.0D) //double constraint to 1.0 max
                    {
                        this.level = 1.0D;
                    }
                }
            }

            // Reached once the loop sees that recording is cleared; flushing here makes the temp
            // file complete before stopRecording copies it.
            if(fos != null && dos != null)
            {
                dos.flush();
                dos.close();

                fos.close();
            }
        }
        catch(Exception e)
        {
            Log.e(tag, "Exception reading or writing audio data: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public double getLevel()
    {
        return level;
    }

    public void setOutputPath(String path)
    {
        this.outputPath = path;
    }

    //start audioRecord
    public void startRecording()
    {
        // A new AudioRecord is built on each start, and recording is set before the thread starts
        // so that the loop does not exit at once.
        initRecorder();
        audioRecord.startRecording();
        this.recording = true;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    readAudioLoop();
                }
                catch(Exception e)
                {
                    Log.e(tag, "Error starting recording: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder Thread");

        this.thread.start();
    }

    //stop audioRecord & cleanup
    public void stopRecording()
    {
        // Skipped when no AudioRecord exists, as before any start; the file conversion below still
        // runs if an output path is set.
        if(this.audioRecord != null)
        {
            this.recording = false;
            try
            {
                if(this.thread != null)
                {
                    // Waiting for the thread ensures the loop has exited and closed the temp file
                    // before the AudioRecord is released and the file is copied.
                    this.thread.join();
                }
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag; the stop and release still go ahead without waiting
                // further.
                Thread.currentThread().interrupt();
            }
            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
            this.thread = null;
        }

        String path = getOutputPath();

        // WAV conversion runs only when an output path was set; the temp file is deleted only
        // once the WAV is written, so a failed copy keeps the recording.
        if(path != null && path.length() > 0)
        {
            String tempFile = getTempFilePath();
            if(copyWavFile(tempFile, getOutputPath()))
            {
                deleteTempFile();
            }
        }
    }
}
