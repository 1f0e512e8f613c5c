package unnamed;

import game.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas
{
	public static boolean keyPending=false;
	public static boolean releasePending=false;
	public static boolean upHeld=false;
	public static boolean downHeld=false;
	public static boolean leftHeld=false;
	public static boolean rightHeld=false;
	public static boolean inputLocked=false;
	
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static final byte[]magicBang = new byte[]{ (byte)'s',(byte)'l',(byte)'h',(byte)'!'};
	public static final byte[]magicDot  = new byte[]{ (byte)'s',(byte)'l',(byte)'h',(byte)'.'};
	
	public static int screenW,screenH;
	
	public static boolean	highMemory=false;
    
	public Image mapBuffer;
	public int	bufferRow,bufferCol;
	public int	viewCols,viewRows,seamX,seamY,wrapX,wrapY,mapX,mapY;
	public int	tileSrcX,tileSrcY,tileDestX,tileDestY,ringLength,shiftCols,shiftRows;
	public int	xs[],ys[];

	public boolean	redrawMap=true;
	
	public int	columnOrder[],rowOrder[];
	public int ringCol,ringRow;
	public Graphics mapGraphics;

	public static int firstCol,firstRow,tile,tilesetCols;
	public static byte[][]lowerTiles,upperTiles,tileTransforms;
	
	public	GameScreen()
	{
		// A total heap above 700000 bytes enables highMemory.
		if(Runtime.getRuntime().totalMemory()>700000)
			highMemory=true;
	}
	public void paint(Graphics g)
	{
	}
	
	
	/**
	 * The outline colour c is drawn at four one-pixel offsets first, then the text in colour to on
	 * top. Reversing the order would cover the text with its outline. (cx, cy) is the top-left
	 * anchor.
	 */
	public static void drawOutlinedText(Graphics g,String s,int cx,int cy,int c,int to)
	{
		g.setColor(c);
		g.drawString(s,cx-1,cy, Graphics.TOP|Graphics.LEFT);
		g.drawString(s,cx+1,cy, Graphics.TOP|Graphics.LEFT);
		g.drawString(s,cx,cy-1, Graphics.TOP|Graphics.LEFT);
		g.drawString(s,cx,cy+1, Graphics.TOP|Graphics.LEFT);
		g.setColor(to);	
		g.drawString(s,cx,cy, Graphics.TOP|Graphics.LEFT);
	}




	public static String[] wrapText(String s,int maxWidth)
	{
		int a=0,b=0;
		String sa[];
		Vector v=new Vector();
		String		sc="";

			
			// Appends a backslash followed by n, as two characters and not a newline. This is the
			// same form used for line breaks in s, and it makes sure the last segment reaches the
			// break branch and is emitted.
			s+="\\";
			sc=s+"n";
					
			for (a=0;a<(sc).length();a++)
			{
				boolean bFlag	=	false;
				// Breaks on an explicit backslash-n, or once the text from b through a reaches
				// maxWidth less a 10-pixel margin (no margin for "cn/"). For "en/" a width break
				// is taken only on an ASCII letter.
				if(
						(
						   (sc.charAt(a) == '\\') 
						   && (a+1 < sc.length())
						   && (sc.charAt(a+1) == 'n')
					   )
				   ||
				   		(
				   			(Game.scriptFolder.equals("en/") == false || ((sc.charAt(a) >= 'A')&&(sc.charAt(a) <= 'Z')) || ((sc.charAt(a) >= 'a')&&(sc.charAt(a) <= 'z')))
				   			&&(font.substringWidth(sc,b,(a-b)+1) >= maxWidth-(Game.scriptFolder.equals("cn/")?0:10))
				   		)
				  )
					bFlag=true;
				if(bFlag)
				{
					
					boolean shouldHaveHyphen=false;
					// For "sp/", steps back from a to a nearby space. Otherwise the break is
					// nudged to a space within a few characters, and a hyphen is added when a word
					// is split, except for "cn/".
					if(Game.scriptFolder.equals("sp/"))
					{	
						
						for (int back=0;back<maxWidth-1;back++)
						{
							if	(
									(sc.substring(b,a-back).endsWith(" ")==true)
									|| 	
									(sc.substring(a,a+1).endsWith(" ")==true)
									|| 	
									(sc.substring(a,a+1).endsWith("\\")==true)	
								)
							{
								a=a-back;
								break;
							}
						}
					
					}
					else
					{
						if(a>0 && sc.charAt(a-1)==' ')
							a--;
						else if(a>1 && sc.charAt(a-2)==' ')
							a-=2;
						else
						if((a< sc.length()-1) 
						&& (sc.charAt(a+1)==' '))
							a+=2;
						else
						if((a< sc.length()-2) 
						&& (sc.charAt(a+2)==' '))
							a+=3;
						else
						if((a< sc.length()-3) 
						&& (sc.charAt(a+3)==' '))
						{
							if((a< sc.length()-4) 
							&&((sc.charAt(a+4)>='A'&&sc.charAt(a+4)<='Z')
							 ||(sc.charAt(a+4)>='a'&&sc.charAt(a+4)<='z')))
							a+=4;
						}
						else
						if(a==sc.length()-3)
							a+=1;
						else
							if	(Game.scriptFolder.equals("cn/")==false)
								if	(
										(sc.substring(b,a).endsWith(" ")==false)
										&& 	
										(sc.substring(a,a+1).endsWith(" ")==false)
										&& 
										(sc.substring(a,a+1).endsWith("\\")==false)	
									)shouldHaveHyphen=true;
					}
					// Each line is sc from b up to a, plus "-" when a word was split.
					v.addElement(sc.substring(b,a)+(shouldHaveHyphen==true?"-":""));
					
					b=a;
					// A space at the break is dropped from the start of the next line.
					if(sc.charAt(a)==' ')b++;
					
					// An explicit backslash-n is skipped: b moves past both characters, and this
					// a++ plus the loop's own a++ moves a past them too.
					if ((sc.charAt(a) == '\\') && (a+1 < sc.length())
					   && (sc.charAt(a+1) == 'n'))
					{
						b+=2;
						a++;
					}

				}
			}
			
			sa = new String[v.size()];
			v.copyInto(sa);
			return sa;

	}
	
	
	
    public static String readText(String fileName)
    {
        String s = null;
        InputStream is = "o".getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(is);
        try
        {
            // Expects a two-byte length followed by modified UTF-8. Any failure returns null.
            s = dis.readUTF();
            is.close();
        }
        catch(Exception e){}
        
        System.gc();
        return s;
    }
	public static void drawImageRegion(Graphics g,Image srcImage,int offsetX,int offsetY,int w,int h,int transform,int destX,int destY,int flags)
	{
			g.drawRegion(srcImage,offsetX,offsetY ,w,h,transform,destX,destY,flags);
	

	}	

		
	/**
	 * Helper function that extracts a value from the data after the key denoted by 'dataTag'
	 * @param dataTag The data to extract Value from.
	 * @param value The value to extract
	 * @return The value. If not found, null is returned.
	 */
	public static String getTagValue(String dataTag, int value)
	{
			try
			{
				// Drops the first character of dataTag and appends "~" so the last field is
				// terminated. Fields count from 1. Example: "#a~b~c" becomes "a~b~c~"; value 2
				// gives "b", value 4 gives "" and value 5 gives null.
				String tag	=	dataTag.substring(1, dataTag.length()).trim();

				tag+="~";
				return getDelimitedField(tag, value, "~");	
			}
			catch(Exception e)
			{
			}
			
			return null;
	}
	
	
	/**
	 * Extract a Boolean flag from given Data based on position 
	 * @param dataTag
	 * @return boolean of data
	 */
    public final boolean getTagFlag(String dataTag, int value)
    {
    	try
    	{
    		// True only for exactly "T". A missing field is null and throws inside the try, giving
    		// false.
    		if (getTagValue(dataTag, value).equals("T"))
    			return true;
    	}
    	catch (Exception ex)
    	{
    	}
    	return false;
    }
    /**
     * Extract an int from given data based on position
     * @param dataTag
     * @return int value of data
     */
    public final int getTagInt(String dataTag, int value)
    {
    	try
    	{
    		// A missing or non-numeric field gives 0.
    		return toIntOrZero(getTagValue(dataTag, value));
    	}
    	catch (Exception ex)
    	{
    	}
    	return 0;
    }
	
	/**
	 * Find and extract string value denoted by field
	 * @param data String to search
	 * @param field Item number to extract
	 * @param delim Delimeter to use for split
     * @return  the substring or null, if required field was not found
	 */
	public static String getDelimitedField(String data, int field, String delim)
	{
        // Find starting point
        int startPoint;
        int endPoint;

        // Get the starting and ending points of the substring
        startPoint = findNthDelimiter(data, field, delim);

        // Field numbers below 1, or beyond the last delimiter plus one, end up here.
        if (startPoint == -1)
        {
			return null;
        }
        
        endPoint = findDelimiterEnd(data, field, delim);
        
        return data.substring(startPoint, endPoint);
    
	}
	
	
    /**
     * Find the start of the lnum-th field in the string
     * @param value The string to search
     * @param lnum The number of the field to stop search at
     * @param _delimiter The _delimiter used for split
     * @return the index of the start of the required field, or -1.
     */
    public static int findNthDelimiter(String value, int lnum, String _delimiter)
    {
    // Field 1 always starts at 0. Field n starts just after the (n-1)-th delimiter, e.g. in
    // "a~bb~c" field 3 starts at 5.
    int   pos = 0;
    int   next = 0;
    int  lastPos;

        // Is it the first field?
        if (lnum == 1)
        {
            return 0;
        }
        else
        {
            lastPos = 0;
            next = 1;
        }

        while (true)
        {
            // Find the next _delimiter from the last pos
            pos = value.indexOf(_delimiter, lastPos);

            // Increase field count for the found _delimiter
            next++;

            // No _delimiter found?
            if (pos == -1)
            {
                return -1;
            }

            lastPos = pos + _delimiter.length();

            if (next == lnum)
            {
                break;
            }
        }
        
        return lastPos;
    
    }

    /**
     * Find location in string of required value
     * @param theString
     * @param LineNum
     * @param _delimiter
     * @return position of the end of value
     */
    public static int findDelimiterEnd(String theString, int LineNum, String _delimiter)
    {
    	// Returns the index of the LineNum-th delimiter, or the string length when there are fewer
    	// delimiters, so the last field needs no trailing delimiter here.
    	int lastPos = 0;
    	int next = 0;
    	int pos = 0;


        while (true)
        {
            pos = theString.indexOf(_delimiter, lastPos);

            next++;

            if (pos == -1)
            {
                return theString.length();
            }

            if (next == LineNum)
            {
                break;
            }

            lastPos = pos + _delimiter.length();
        }

        return pos;
    
    }
    /**
     * Convert the string to a Int or Return Zero
     * @param strVal
     * @return the String as a Integer
     */
    public static int toIntOrZero(String strVal)
    {
    	try
    	{
    		// Any failure, including a null string, yields 0.
    		return Integer.valueOf(strVal).intValue();
    	}
    	catch (Exception ex)
    	{
    	}
    	
    	return 0;
    }
	
    public static byte[] loadCompressed(String fileName) 
    {
    	byte[] file = null;
    	byte[] compressedFile=null;
    	if	(fileName==null)
    		return null;
    	if	(fileName.trim().length()<=1)
    		return null;
    	// Resource layout: four magic bytes, a four-byte big-endian payload length, then the
    	// payload.
    	DataInputStream is = new DataInputStream("o".getClass().getResourceAsStream(fileName));
    	int	size=0;
    	
		byte[] header = new byte[8];		
		try
		{
			is.readFully(header);

			// Example: length bytes 00 00 01 2C give 300.
			size=(header[4]&0xff)<<24|(header[5]&0xff)<<16|(header[6]&0xff)<<8|(header[7]&0xff);
			compressedFile=new byte[size];

			is.readFully(compressedFile);


		}
		catch(Exception e)
		{
		}
		
		file=new byte[size+4];
		
		// The magic is put back in front of the payload so unpack can decide whether to
		// decompress.
		System.arraycopy(header,0,file,0,4);
		System.arraycopy(compressedFile,0,file,4,size);
		
        file=unpack(file);
        
        return file;
    }
    
    /**
     * Decompresses the data if it starts with the "slh!" header, else returns it unchanged
     */
    private static byte[] unpack(byte[] file)
    {
    	ByteArrayInputStream in = new ByteArrayInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int headerCheck = 0; 

    		try
    		{
				byte[] header = new byte[4];
				in.read(header,0,header.length);
				
				// Bytes 0-2 are shared by both magics, and byte 3 tells "slh!" (0) from "slh."
				// (2). Anything else gives 1.
				for(int i=2;i>=0;i--)
					if((header[i])!=magicBang[i])
						headerCheck=1;
				if(headerCheck==0)
					if((header[3])!=magicBang[3])
					{
						if((header[3])==magicDot[3])
							headerCheck=2;
						else
							headerCheck=1;
					}
				
				// Only "slh!" is decompressed. For "slh." or any other header, the input array is
				// returned as is, header included.
				if(headerCheck==0)
				{
					decompress(in,out,0);
					file = out.toByteArray();
				}
	            
	            in.close();
	            out.close();
    		}
    		catch(Exception e)
    		{
    		}

        
        
        return file;
    }
    
    public static int decompress(ByteArrayInputStream in,ByteArrayOutputStream out,int mode)
    {
    	int bufmode	=0;
    	int flags=0, matchPos=0, runLength=0;
    	int copied=0;
    	// write position in the ring buffer
    	int writePos=4078;
        byte[] outputBuffer=new byte[4113];

        int		size=0;
        int		inbyte=0;
        int		inbyte2=0;
        
        while(true)
        {
        	// While a match is being copied, bytes come from the ring buffer one per pass, without
        	// consuming input or flag bits. copied runs from 0 to runLength, so runLength+1 bytes
        	// are written.
        	if	(bufmode==2 && copied<=runLength)
        	{
        		byte c=outputBuffer[(matchPos+copied)&0x0fff];
                outputBuffer[writePos++]=c;
                out.write(c);
                // Positions wrap within 0..4095, so the ring buffer is read and written
                // circularly.
                writePos&=0x0fff;
        		copied++;            			
                size++;
                continue;
        	}

        	// Each flag byte is ORed with 0xff00 so bit 8 stays set for seven more shifts. After
        	// eight tokens it clears and the next flag byte is read.
        	if (((flags>>>= 1)&0x100)==0)
        	{
        		if ((inbyte=in.read())==-1)
        			break;
        		flags=inbyte|0xff00;
        	}
                                 
        	// Flag bit 1 means one literal byte. Flag bit 0 means a two-byte back-reference.
        	if ((flags&1)==1)
        	{
        		if	((inbyte=in.read())!=-1)
        		{
            		outputBuffer[writePos++]=(byte)(inbyte);
                	writePos&=0x0fff;
                	out.write((byte)inbyte);
                	size++;
            		bufmode=1;
            		continue;
        		}
            }
            else
            {
                if((inbyte=in.read())!=-1
                &&(inbyte2=in.read())	!= -1)
                {
                	// This is a 12-bit position: the low byte plus the high nibble of the second
                	// byte. For example, 0x34, 0x15 give matchPos 0x134 and runLength 7, so 8
                	// bytes are copied.
                	matchPos  = inbyte | ((inbyte2&0xf0)<<4);
                	runLength = (inbyte2&0x0f)+2;

                	copied=0;
                	bufmode=2;
                	continue;
                }
            }
        	// Reached at end of input, including a truncated literal or back-reference.
        	break;
        }
        
        // -1 signals that nothing was produced.
        if (size==0)
        	return	-1;
        
        return	size;
    }

    
    public	static	Image loadImage(String file)
    {
    	Image img=null;
    	try
    	{
    		// Stays null when the image cannot be created.
    		img = Image.createImage(file);
    	}
    	catch(Exception e2){}
    	
    	return	img;
    }

    
    public	static	void	fillRect(Graphics g,int color,int x,int y,int w,int h)
    {
    	int[]pixels=new	int[w*h];
    	for	(int a=0;a<(w*h);a++)
    		pixels[a]=color;
    	
    	// With processAlpha true, the alpha byte of color is honoured, e.g. 0x80000000 draws
    	// half-transparent black. A w*h int array is allocated on every call.
    	g.drawRGB(pixels,0,w,x,y,w,h,true);
    }

    
}
