package com.selsabex.selsabex.printing;

import android.graphics.Bitmap;

import com.selsabex.selsabex.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints ESC/P 24-dot bit-image bands. Speed and contrast are ignored, and the Bitmap overload
 * prints nothing.
 */
public class BrotherDirectBluetoothPrinter extends DirectBluetoothPrinter {
	public BrotherDirectBluetoothPrinter(InputStream stream, OutputStream ostream, PrinterListener listener) {
		super(stream, ostream, listener);
	}

	@Override
	protected void receiveData(int dataIn) throws IOException {
		//Not yet implemented.		
	}
	
	@Override
	public synchronized void setSpeed(int speed) throws IOException {
		return;
	}

	@Override
	public synchronized void setContrast(int contrast) throws IOException {
		return;
	}

	@Override
	public synchronized void printImage(int[] imagearray, int width, int height, int copies, Settings settings) throws IOException {
		// Each copy is a complete job: mode reset, the image bands, then a form feed.
		for(int i = 0; i < copies; i++) {
			setESCPMode();
			printImage(imagearray, width, height);
			startPrint();
		}
	}

	@Override
	public void printImage(Bitmap img, int width, int height, int copies, Settings settings) throws IOException {
	}
	
	@Override
	public synchronized void printImage(byte[] array) throws IOException {
		write(array);
	}

	//Set ESCP mode
	public synchronized void setESCPMode() throws IOException {
		byte[] array = new byte[]{0x1B, 0x69, 0x61, 0x00, 0x1B, 0x40};

		write(array);
	}

	//Set CPCL mode
	public synchronized void setCPCLMode() throws IOException {
		byte[] array = new byte[]{0x1B, 0x69, 0x61, 0x04, 0x1B, 0x40};

		write(array);
	}

	//Start print
	public synchronized void startPrint() throws IOException {
		byte[] array = new byte[]{0x0C};

		write(array);
	}

	//Set line spacing
	public synchronized void setLineSpace(final int dots) throws IOException {
		byte[] array = new byte[]{0x1B, 0x33, (byte)dots};

		write(array);
	}

	//Feed paper
	public synchronized void feedPaper(final int count) throws IOException {
		byte[] array = new byte[]{0x1B, 0x4A, (byte)count};

		write(array);
	}

	//Print image
	private void printImage(int[] grayscale, int width, int height) throws IOException {
		int offset = 0;
		
		int nBandSize = 24;
	
		// 8 header bytes, 3 bytes per column (24 vertical dots) and a trailing line feed. Width
		// 100 gives 309 bytes.
		byte[] bandbuffer = new byte[8 + (width * 3) + 1];
		
		boolean shouldsend;
		int i;
		int k;
		
		// 24-dot line spacing matches the band height, so bands print with no gap.
		setLineSpace(0x18);
		
		//Print in bands of 24 rows
		for(int bandnum = 0; bandnum * nBandSize < height; bandnum++) {
			//Band header
			bandbuffer[0] = 0x1B;
			bandbuffer[1] = 0x61;
			bandbuffer[2] = 0;
			bandbuffer[3] = 0x1B;
			bandbuffer[4] = 0x2A;
			bandbuffer[5] = 0x27; //Set to triple density
			bandbuffer[6] = (byte) (width % 256); //width (low)
			// Width goes as a 16-bit count, low byte first: 300 is sent as 44, 1.
			bandbuffer[7] = (byte) (width / 256); //width (high)
			bandbuffer[8 + (width * 3)] = 0x0A;
			
			shouldsend = false;
			
			// Column bytes are cleared for each band. Header bytes and the trailing line feed are
			// rewritten anyway.
			for(i = 0; i < width * 3; i++) {
				bandbuffer[i + 8] = 0;
			}
			
			//Print line by line
			for(int row = 0; row < nBandSize; row++) {
				int rownum = (bandnum * nBandSize) + row;
				
				// Rows past the image height stay blank, padding the last band. offset only moves
				// for real rows, so grayscale must hold width*height values.
				if(rownum < height) {
					for(k = 0; k < width; k++) {
						//Intensity must be < 128 to print
						if(grayscale[offset] < 128) {
							shouldsend = true;
							// row >> 3 picks which of the column's 3 bytes gets the dot, and row %
							// 8 picks the bit, top row first. Row 10 sets 0x20 in byte 1.
							bandbuffer[(k * 3) + 8 + (row % nBandSize >> 3)] |= ( 128 >> (row % nBandSize % 8));
						}
						offset++;
					}
				}
			}
			
			// An all-blank band is not sent. The paper is fed 24 dots instead.
			if(shouldsend) {
				write(bandbuffer);
			}
			else {
				feedPaper(24);
			}
		}
	}//end image print
}
