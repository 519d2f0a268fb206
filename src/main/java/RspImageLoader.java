/*
 * Loads an image from a packed resource by reading an 8-byte little-endian header (a format tag,
 * then the payload length) and then the payload. Each payload byte is transformed and moved 16
 * places up, and a fixed 16-byte header is written in front. The whole buffer goes to
 * Image.createImage. The stream, buffer, readPos and size fields carry state between the steps of
 * one loadImage call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader {
    //读取的.rsp图像文件输入流
    InputStream stream;
    //图像文件的大小，包含文件头16个字节
    int	 size;
    //PNG图像文件的文件头：PNG签名加IHDR块头(49 48 44 52)
        private byte[] pngHeader = {(byte)0x89,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82};
    private byte[] buffer;
        private int readPos = 0;
        private int readInt()
	{
		// Assembles four bytes from readPos as a little-endian int and advances readPos by 4;
		// +256&0xff turns each signed byte into 0..255.
		return (buffer[readPos++]+256&0xff) + ((buffer[readPos++]+256&0xff)<<8) +
		((buffer[readPos++]+256&0xff)<<16) + ((buffer[readPos++]+256&0xff)<<24);
    }
        public void reset()
	{
    	readPos = 0;
    	buffer = null;
    	size = 0;
    	stream = null;
    }	
    public Image loadImage(String filename)
    {	
    	// Everything from the first dot on is dropped, so "a.png" and "a" both open "a.rsp".
    	int offset = filename.indexOf(".");
    	if (offset > -1){
    		filename = filename.substring(0,offset);
    	}
    	try	{
    		//1读取RSP文件的8个字节的描述信息	
    		stream = getClass().getResourceAsStream(filename+".rsp");
    		if(stream == null)	{
    			System.out.println(filename+".rsp not exist!");
    			return null;
    		}	
    		buffer = new byte[8];
    		new DataInputStream(stream).readFully(buffer,0,8);
    		readPos = 0;
    		int sign = readInt();
    		if(sign!=0x312E3130)	{
    			System.out.println("RSPacker version error.Please update your RSPacker.exe.");
    			stream.close();
    			return null;
    		}
    		size = 16 + readInt();
    		buffer = null;
    		//2读取图像数据到缓存中
    		buffer = new byte[size];
    		new DataInputStream(stream).readFully(buffer,0,size-16);
    		readPos = 0;
    		stream.close();	
    	}	catch(IOException e)	{
            System.out.println("Resource() error:"+e);
            return null;
        }
    	//解密处理图像数据并恢复文件头信息
    	for (int i=size-1; i>=16;i--){
    		buffer[i] = (byte)(0xff ^ (buffer[i-16]-0xaa));
    	}
    	for(int i=0;i<16;i++) {
    		buffer[i] = pngHeader[i];
    	}
    	//3生成Image对象
    	Image aImage = Image.createImage(buffer, 0, size);
    	//4释放内存，返回Image对象
    	buffer = null;
    	return aImage;
    }
}
