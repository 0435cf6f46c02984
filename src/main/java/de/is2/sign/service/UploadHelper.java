/*
 * Copies an incoming upload stream into memory, optionally throttled to a configured rate in
 * kbyte/s, and reports progress through a ProgressHandler. Uploads that deliver fewer bytes than
 * announced are rejected. The DocumentStorage variant records name and size and feeds progress
 * into the storage's uploaded size. It then stores the bytes as the file image, or null on a short
 * upload.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.DocumentStorage;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class UploadHelper
{
  /**
   * Upload-Geschwindigkeit in kbyte/s. 0 ist unlimitiert.
   */
  @Value(value = "${upload.speedlimit.kbytepersec}")
  private Integer speedlimit;


  /**
   * Returns false when the upload ended short, in which case the storage's file image is set to
   * null; the abort callback here only logs.
   */
  public boolean
      upload( final DocumentStorage documentStorage, final String filename, final Long filesize,
              final InputStream stream )
        throws DocumentStoreException
  {
    documentStorage.setUploadedFileName(filename);
    documentStorage.setFileSize(filesize);
    byte[] data =
        upload(filename, filesize, stream, new ProgressHandler() {

          @Override
          public void setUploadedSize( long sum )
          {
            documentStorage.setUploadedSize( sum );
          }

          @Override
          public void abort() throws DocumentStoreException
          {
            Log.jlog.info( "Dokument '"+filename+"' upload abgebrochen." );
          }
        });
    documentStorage.setFileImage( data );
    return data != null;
  }

  /**
   * Reads through a 16 KiB direct buffer. flip, write and compact keep any bytes the destination
   * did not take for the next round, and the loop after end of stream drains what is left.
   * Progress receives the running byte total after each read.
   */
  public byte[] upload( final String filename, final Long filesize, final InputStream stream,
                        final ProgressHandler progress )
      throws DocumentStoreException
  {
    long start = System.currentTimeMillis();
    long startupload = System.currentTimeMillis();
    try
    {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try
      {
        WritableByteChannel dest = Channels.newChannel( data );
        try
        {
          ReadableByteChannel src = Channels.newChannel( stream );
          try
          {
            ByteBuffer buffer = ByteBuffer.allocateDirect( 16 * 1024 );
            long read = 0;
            long sum = 0;
            while( ( read = src.read( buffer ) ) != -1 )
            {
              sum += read;
              if( progress != null )
                progress.setUploadedSize( sum );
              buffer.flip();
              dest.write( buffer );
              buffer.compact();
              long duration = System.currentTimeMillis() - start;
              // Throttling applies only to a positive speedlimit, so null or 0 means unlimited. A
              // chunk's target time is read/speedlimit milliseconds: 16384 bytes at 100 kbyte/s
              // give 163.84 ms, so a chunk that took 40 ms is followed by a 123 ms sleep.
              if( speedlimit != null && speedlimit > 0 )
              {
                double temp = 1024d * read;
                double timetarget = ( temp / ( speedlimit * 1024d ) );
                long sleepdur = (long)( timetarget - duration );
                if( sleepdur > 0 )
                {
                  try
                  {
                    Thread.sleep( sleepdur );
                  }
                  catch( InterruptedException e )
                  {
                    // An interrupt ends only this pause; the flag is restored and copying
                    // continues.
                    Log.jlog.error( e );
                    Thread.currentThread()
                          .interrupt(); // set interrupt flag
                  }
                }
              }
              // wir können aussetzen, aber nicht schneller als das Speedlimit.
              start = System.currentTimeMillis();
            }
            long duration = System.currentTimeMillis() - startupload;
            if( duration > 0 )
            {
              // Average over the whole upload; for example, 1048576 bytes in 2000 ms give 512
              // kbyte/s.
              double avgspeed = 1000 * (double)sum / duration / 1024;
              Log.jlog.info( "Upload size: " + sum / 1024 + "kb, avg. speed: " +
                                 (long)avgspeed + "kbyte/s" );
            }
            buffer.flip();
            while( buffer.hasRemaining() )
            {
              dest.write( buffer );
            }
          }
          finally
          {
            // singletonList(src).get(0) is src itself, so this is a plain null check before
            // closing.
            if( Collections.singletonList( src )
                      .get( 0 ) != null )
            {
              src.close();
            }
          }
        }
        finally
        {
          if( Collections.singletonList( dest )
                    .get( 0 ) != null )
          {
            dest.close();
          }
        }
        // Only fewer bytes than the announced filesize count as failure, while extra bytes are
        // accepted; the handler's abort runs and null tells the caller the upload is incomplete.
        if( data.size() < filesize )
        {
          Log.jlog.info( "Dokument '"+filename+"' upload abgebrochen wegen zu wenig daten: filesize="+filesize+" data.size="+data.size() );
          if(progress!=null)
            progress.abort();
          return null;
        }
        return data.toByteArray();
      }
      finally
      {
        if( Collections.singletonList( data )
                  .get( 0 ) != null )
        {
          data.close();
        }
      }
    }
    catch( FileNotFoundException e )
    {
      // FileNotFoundException is caught before its superclass IOException; both paths notify the
      // handler and throw the same DocumentStoreException, with the cause logged only at debug
      // level.
      if( progress != null )
        progress.abort();
      Log.jlog.debug( "Fehler beim empfangen einer Datei: ", e );
      throw new DocumentStoreException(
                                        "{error:'Serverfehler beim erstellen der Datei.'}" );

    }
    catch( IOException e )
    {
      if( progress != null )
        progress.abort();
      Log.jlog.debug( "Fehler beim empfangen einer Datei: ", e );
      throw new DocumentStoreException(
                                        "{error:'Serverfehler beim erstellen der Datei.'}" );
    }
  }
  
  public Integer getSpeedlimit()
  {
    return speedlimit;
  }

  /**
   * The copy loop reads the field on every chunk, so a new value applies to chunks read after it
   * takes effect.
   */
  public void setSpeedlimit( Integer speedlimit )
  {
    this.speedlimit = speedlimit;
  }

}
