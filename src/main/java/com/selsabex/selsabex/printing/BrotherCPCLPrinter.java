/*
 * Drives a printer over the streams held by DirectBluetoothPrinter, using CPCL text commands plus
 * a few raw escape sequences. Each Settings-based printImage switches to CPCL mode, then writes a
 * label header, pacing lines chosen by the print-cycle setting, the stored speed and contrast, and
 * the image, then flushes. An int array of gray values is sent as a run-length-encoded 1-bit PCX,
 * and a Bitmap is sent as an EG command in hex.
 */
package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;

import com.selsabex.selsabex.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BrotherCPCLPrinter extends DirectBluetoothPrinter {
	private boolean mPace = true;
	/**
	 * Both start at 0, and the setters only store them; they reach the printer in the SPEED and
	 * CONTRAST lines of the next printImage, so set them first.
	 */
	private int mSpeed = 0;
	private int mContrast = 0;
	private Bitmap mBmp;
	
	public BrotherCPCLPrinter(InputStream stream, OutputStream ostream, PrinterListener listener) {
		super(stream, ostream, listener);
	}

	@Override
	protected void receiveData(int dataIn) throws IOException {
		//Not yet implemented.		
	}
	
	@Override
	public synchronized void setSpeed(int speed) throws IOException {
		mSpeed = speed;
	}

	@Override
	public synchronized void setContrast(int contrast) throws IOException {
		mContrast = contrast;
	}
	
	@Override
	public void setBitmap(Bitmap bmp) {
		mBmp = bmp;
	}
	
	@Override
	public synchronized void printImage(byte[] array) throws IOException {
		write(array);
	}
	
	//Writes the bitmap as a CPCL EG (expanded graphics) command in hex
	public void writeBitmap(final Bitmap data, int xPos, int yPos) throws IOException {
		if (data == null) {
	        return;
	    }

	    StringBuilder sb = new StringBuilder();

	    // Pads each row to a whole number of bytes. Example: width 10 gives paddingBits 6,
	    // paddedWidth 16 and an EG byte width of 2; width 16 gives paddingBits 8, so no padding is
	    // added.
	    int paddingBits = 8 - (data.getWidth() % 8);
	    int paddedWidth = paddingBits == 8 ? data.getWidth() : (paddingBits + data.getWidth());

	    sb.append(String.format("EG %s %s %s %s ", (paddedWidth / 8),
	            data.getHeight(), xPos, yPos));

	    int b;

	    for (int y = 0; y < data.getHeight(); y++) {
	        // b walks the bit mask from 0x80 down to 0x01. When it reaches 0, the byte is emitted
	        // as two hex digits and the mask resets. Padding pixels past the real width leave
	        // their bits at 0, so they print white.
	        b = 0x0080;
	        int valByte = 0;
	        int rgb;
	        for (int x = 0; x < paddedWidth; x++) {
	            if (x < data.getWidth()) {
	                rgb = data.getPixel(x, y);
	                int red = (rgb >> 16) & 0xFF;
	                int green = (rgb >> 8) & 0xFF;
	                int blue = (rgb) & 0xFF;
	                // White gives 0 and black gives 255. Alpha is ignored.
	                int darkness = 255 - (red + green + blue) / 3;
	                // black
	                if (darkness >= 128) {
	                    valByte |= b;
	                }
	            }

	            b >>= 1;
	            if (b == 0) {
	                sb.append(String.format("%02X", valByte));
	                valByte = 0;
	                b = 0x80;
	            }
	        }
	    }
	    
	    sb.append("\r\n");
	    write(sb.toString());
	}

	@Override
	public void printImage(int[] imagearray, int width, int height, int copies, Settings settings) throws IOException {
		setCPCLMode();
		write("! 0 203 203 " + height + " " + copies + "\r\n");

        // The print-cycle string selects the pacing lines, and a value other than feed, delay or
        // countdown writes none. For delay the timer is multiplied by 8, so "5" gives WAIT 40. A
        // non-numeric timer throws NumberFormatException before NO-PACE is written.
        if(settings.getPrintCycle().equals("feed")) {
            write("WAIT 0 \r\n");
            write("PACE\r\n");
        }
        if(settings.getPrintCycle().equals("delay")) {
            final String print_cycle_timer = settings.getPrintCycleTimer();
            Integer print_wait = Integer.parseInt(print_cycle_timer) * 8;
            write("NO-PACE\r\n");
            write("WAIT " + print_wait.toString() + "\r\n");
        }
        if(settings.getPrintCycle().equals("countdown")) {
            write("NO-PACE\r\n");
            write("WAIT 0 \r\n");
        }

		write("! UTILITIES \r\n");
		write("IN-MILLIMETERS \r\n");
		write("SETFF 0 0 \r\n");
		write("SPEED "+mSpeed+"\r\n");
		write("CONTRAST "+mContrast+"\r\n");
		//0 0 is the x/y position of the pcx
		write("PCX 0 0 ");
		// The encoded binary image must sit between the PCX prefix and the closing line break;
		// FORM and then PRINT end the job.
		encode(imagearray, width, height);
		write("\r\n");
		write("FORM\r\n");
		write("PRINT\r\n");

		flush();
	}

	@Override
	public void printImage(Bitmap img, int width, int height, int copies, Settings settings) throws IOException {
		setCPCLMode();
		write("! 0 203 203 " + height + " " + copies + "\r\n");

        if(settings.getPrintCycle().equals("feed")) {
            write("WAIT 0 \r\n");
            write("PACE\r\n");
        }
        if(settings.getPrintCycle().equals("delay")) {
            final String print_cycle_timer = settings.getPrintCycleTimer();
            Integer print_wait = Integer.parseInt(print_cycle_timer) * 8;
            write("NO-PACE\r\n");
            write("WAIT " + print_wait.toString() + "\r\n");
        }
        if(settings.getPrintCycle().equals("countdown")) {
            write("NO-PACE\r\n");
            write("WAIT 0 \r\n");
        }

		write("! UTILITIES \r\n");
		write("IN-MILLIMETERS \r\n");
		write("SETFF 0 0 \r\n");
		write("SPEED "+mSpeed+"\r\n");
		write("CONTRAST "+mContrast+"\r\n");
		//0 0 is the x/y position of the bitmap
		writeBitmap(img, 0, 0);
		write("PRINT\r\n");

		flush();
	}
	
	//Set ESCP mode
	public synchronized void setESCPMode() throws IOException {
		byte[] array = new byte[]{0x1B, 0x69, 0x61, 0x00, 0x1B, 0x40};
		
		write(array);
	}
	
	//Start print
	public synchronized void startPrint() throws IOException {
		byte[] array = new byte[]{0x0C};
		
		write(array);
	}
	
	//Feed paper
	public synchronized void feedPaper(final int count) throws IOException {
		byte[] array = new byte[]{0x1B, 0x4A, (byte)count};
		
		write(array);
	}
	
	//Set line spacing
	public synchronized void setLineSpace(final int dots) throws IOException {
		byte[] array = new byte[]{0x1B, 0x33, (byte)dots};
		
		write(array);
	}

	//Set CPCL mode
	public synchronized void setCPCLMode() throws IOException {
		byte[] array = new byte[]{0x1B, 0x69, 0x58, 0x69, 0x32, 0x01, 0x00, 0x04};

		write(array);
	}

	//Encode image as 1-bit PCX
		public void encode(final int[] imageBits, final int imageWidth, final int imageHeight) throws IOException {
			int i, j, offset;
			// Holds one row's bytes and is reused for every row. Example: width 10 gives 2 bytes,
			// and the last 6 bits of the second byte stay 0.
			byte[] data = new byte[(imageWidth + 7) / 8];
			
			encodeHeader(imageWidth, imageHeight);

			offset = 0;
			
			for(j = 0; j < imageHeight; ++j) {
				for(i = 0; i < imageWidth ; ++i) {
					int bitIndex = i % 8;
					int byteIndex = i / 8;
					
					// Each byte is cleared when its first pixel is reached, because the buffer is
					// reused and bits are added to it rather than assigned.
					if(bitIndex == 0) {
						data[byteIndex] = 0;
					}
					
					// Values below 128 count as dark and set a bit; imageBits must hold
					// width*height values, read row by row.
					if(imageBits[offset++] < 128) {
						data[byteIndex] += (0x80 >> bitIndex);
					}
				}

				// Each row is compressed on its own, so a run never spans two rows.
				encode(data, data.length);
			}
		}
		private void encode(final byte[] b, final int size) throws IOException {
			int i;
			int prevData = b[0];
			int dataCount = 1;
			
			for(i = 1; i < size; ++i) {
				final int currData = b[i] & 0xFF;
				
				if(currData == prevData) {
					// At 63 the run is written and the count drops to 0, so a longer run carries
					// on as a new one. For example, 70 equal bytes give a run of 63 and then a run
					// of 7.
					dataCount++;
					
					//63 is the longest run a single count byte can hold
					if(dataCount == 63) {
						encode(prevData, dataCount);
						dataCount = 0;
					}
				} else {
					if(dataCount > 0) {
						encode(prevData, dataCount);
					}
					
					prevData = currData;
					dataCount = 1;
				}
			}
			
			if(dataCount > 0) {
				encode(prevData, dataCount);
			}
		}
		private void encode(final int data, final int count) throws IOException {
			// A count byte is 0xC0 combined with the count, so a lone value with both top bits set
			// also gets a count of 1. For example, a single 0xC5 is written as 0xC1, 0xC5, while a
			// single 0x40 is written as is.
			if((data & 0xC0) == 0xC0 || count > 1) {
				write(0xC0 | count);
			}
			
			write(data);
		}
		/**
		 * Writes a fixed 128-byte PCX header: 16 bytes of fields, a 48-byte palette, 10 more bytes
		 * of fields and 54 bytes of filler. Width and height go in as their last index, so width
		 * 384 is written as 383 and then 383 >> 8; bytes per line is (width+7)/8.
		 */
		private void encodeHeader(final int imageWidth, final int imageHeight) throws IOException {
			// 0
			write(0x0A); // manufacturer
			// 1
			write(0x02); // version
			// 2
			write(0x01); // encoding
			// 3
			write(0x01); // bits per pixel
			// 4
			write(0x00); // xmin
			// 5
			write(0x00); // xmin
			// 6
			write(0x00); // ymin
			// 7
			write(0x00); // ymin
			// 8
			write(imageWidth - 1); // xmax
			// 9
			write((imageWidth - 1) >> 8); // xmax
			// 10
			write(imageHeight - 1); // ymax
			// 11
			write((imageHeight - 1) >> 8); // ymax
			// 12
			write(0x96); // hppi
			// 13
			write(0x00); // hppi
			// 14
			write(0x96); // vppi
			// 15
			write(0x00); // vppi
			// 16-63
			for(byte n = 0; n < 48; ++n) {
				write(0x00); // palette
			}
			
			// 64
			write(0x00); // reserved
			// 65
			write(0x01); // planes
			// 66
			write(((imageWidth + 7) / 8)); // bytes per line
			// 67
			write(((imageWidth + 7) / 8) >> 8); // bytes per line
			// 68
			write(0x01); // palette info
			// 69
			write(0x00); // palette info
			// 70
			write(0x00); // screen size
			// 71
			write(0x00); // screen size
			// 72
			write(0x00); // screen size
			// 73
			write(0x00); // screen size
			
			for(byte n = 0; n < 54; ++n) {
				write(0x00); // filler
			}
		}
}
