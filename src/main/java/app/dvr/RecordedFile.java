/*
 * Describes one recorded file with its number, a type code, a creation time parsed from a compact
 * timestamp string, and a file name built from the number and type. It implements Serializable.
 */
package app.dvr;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录像文件。
 */
public final class RecordedFile implements Serializable
{
	public int number;
	public int type; //0: video; 1: picture; 2: locked video
	public long timeMillis;
	public String fileName;
	
	public RecordedFile(int num, int typ, String createdTimeStr)
	{
		number = num;
		type = typ;
		
        // The string holds fourteen digits running from year to seconds and is read in the
        // device's default time zone. If parsing fails, timeMillis silently stays 0.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        try
        {
            Date createdTime = dateFormat.parse(createdTimeStr);
            timeMillis = createdTime.getTime();
        }
        catch (Exception ex) {}
		
		// %04d pads to at least four digits. Number 7 with type 0 gives MOVI0007.avi and with type
		// 1 gives PICT0007.jpg, while numbers above 9999 keep all their digits.
		if (type == 0) //video
		{
			fileName = String.format("MOVI%04d.avi", number);
		}
		else if (type == 1) //picture
		{
			fileName = String.format("PICT%04d.jpg", number);
		}
        else if (type == 2) //locked video
        {
            fileName = String.format("LOCK%04d.avi", num);
        }
        else
        {
			fileName = String.format("FILE%04d.xyz", number);
		}
	}

	/**
	 * Leaves number, type and timeMillis at 0 and fileName null; RecordStore builds its
	 * placeholder entries this way.
	 */
	public RecordedFile()
	{
	}
}
