/*
 * Fixes up a PNG's palette chunk checksum so the image can be decoded after its palette bytes were
 * edited. loadPng copies the PNG and records where the PLTE data and its CRC lie, then createImage
 * rewrites that CRC and decodes the array. Calls must come in that order, and createImage drops
 * the array, so each loadPng allows one image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngImageLoader {
    private byte[] data;
    private int paletteOffset;
    private int alphaOffset;
    private int paletteEntries;

    /**
     * The array is kept by reference, so palette edits the caller makes in target before
     * createImage are what gets checksummed.
     */
    public final void loadPng(byte[] target, int offset, byte[] pngData) {
        // 複製 PNG 資料
        for (int i = 0; i < pngData.length; i++) {
            target[offset + i] = pngData[i];
        }
        
        // 初始化資料
        this.data = target;
        
        // 尋找調色板 (PLTE) 區塊
        int index = 8;
        // A chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the next chunk
        // starts length + 12 bytes on. The search starts at 8, past the signature, and tests the
        // type bytes for "PLTE".
        while (this.data[index + 4] != 80 || this.data[index + 5] != 76 || 
               this.data[index + 6] != 84 || this.data[index + 7] != 69) {
            index += this.readInt(index) + 8 + 4;
        }
        
        // 讀取調色板大小
        int paletteSize = this.readInt(index);
        // Three bytes per RGB entry, so a 48-byte palette gives 16 entries.
        this.paletteEntries = paletteSize / 3;
        
        // 設定調色板資料和其後 CRC 的偏移量
        this.paletteOffset = index + 8;
        this.alphaOffset = index + 8 + paletteSize;
    }

    public final Image createImage() {
        // 重新計算 CRC 校驗碼
        int crc = Checksum.compute(this.data, this.paletteOffset - 4, this.paletteEntries * 3 + 4);
        
        // 寫入新的 CRC 校驗碼
        this.data[this.alphaOffset] = (byte) (crc >>> 24);
        this.data[this.alphaOffset + 1] = (byte) (crc >> 16);
        this.data[this.alphaOffset + 2] = (byte) (crc >> 8);
        this.data[this.alphaOffset + 3] = (byte) crc;
        
        // 建立圖片
        Image image = Image.createImage(this.data, 0, this.data.length);
        this.data = null;
        return image;
    }

    private int readInt(int index) {
        return ((this.data[index] & 255) << 24) | 
               ((this.data[index + 1] & 255) << 16) | 
               ((this.data[index + 2] & 255) << 8) | 
               (this.data[index + 3] & 255);
    }
}
