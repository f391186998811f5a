/*
 * Persists four int arrays, keyed "money", "open", "bag" and "use", as records 1 to 4 of the
 * record store "save1". save and load each open the store and handle the key. If opening an
 * existing store fails, they first create it and add default records. Arrays are stored as
 * big-endian ints and read back with a fixed count per key, except "bag", whose first stored int
 * is its length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 存檔管理器
public final class SaveManager {
    /**
     * Holds the store opened by the last save or load; the reference stays set after the store is
     * closed.
     */
    private RecordStore recordStore = null;
    
    // 儲存資料
    public final void save(String key, int[] values) {
        try {
            try {
                // writeRecord and toBytes catch their own exceptions, so this fallback runs only
                // when opening without create fails, as when the store does not exist yet.
                recordStore = RecordStore.openRecordStore("save1", false);
                writeRecord(key, toBytes(values));
            } catch (Exception e1) {
                // 建立新檔案
                recordStore = RecordStore.openRecordStore("save1", true);
                // Defaults are added before writing so that records 1 to 4 exist; setRecord can
                // only replace an existing record.
                createInitialRecords();
                writeRecord(key, toBytes(values));
            }
        } catch (Exception e2) {
        }
        
        try {
            recordStore.closeRecordStore();
        } catch (Exception e3) {
        }
    }
    
    // 寫入特定資料區塊
    private void writeRecord(String type, byte[] data) {
        if(recordStore != null) {
            try {
                // Keys map to fixed record ids; an unknown key writes nothing and reports no
                // error.
                if (type.equals("money")) {
                    recordStore.setRecord(1, data, 0, data.length);
                    return;
                }
                
                if (type.equals("open")) {
                    recordStore.setRecord(2, data, 0, data.length);
                    return;
                }
                
                if (type.equals("bag")) {
                    recordStore.setRecord(3, data, 0, data.length);
                    return;
                }
                
                if (type.equals("use")) {
                    recordStore.setRecord(4, data, 0, data.length);
                    return;
                }
            } catch (Exception e) {
                System.out.println("儲存資料不成功");
            }
        }
    }
    
    // 初始化存檔記錄
    private void createInitialRecords() {
        // The records are added in this order so that a new store gives them ids 1, 2, 3 and 4,
        // matching the ids used by writeRecord and readRecord. The bag record starts with no data,
        // so reading it gives null until a bag is saved.
        try {
            // 金錢資料
            int[] moneyData = {1000, 50};
            recordStore.addRecord(toBytes(moneyData), 0, toBytes(moneyData).length);
            
            // 開啟資料
            byte[] openData = toBytes(new int[]{1, 0, 0, 0, 0, 0, 0, 0});
            recordStore.addRecord(openData, 0, openData.length);
            
            // 背包資料
            recordStore.addRecord(null, 0, 0);
            
            // 使用資料
            byte[] useData = toBytes(new int[]{-1});
            recordStore.addRecord(useData, 0, useData.length);
            
            System.out.println("建立新資料!");
        } catch (Exception e) {
            System.out.println("執行初始資料設定錯誤");
        }
    }
    
    // 讀取存檔
    public final int[] load(String key) {
        int[] result = null;
        
        try {
            recordStore = RecordStore.openRecordStore("save1", false);
            // On a fresh store this returns the defaults, for example {1000, 50} for "money".
            result = readRecord(key);
        } catch (Exception e1) {
            try {
                recordStore = RecordStore.openRecordStore("save1", true);
                createInitialRecords();
                result = readRecord(key);
            } catch (Exception e2) {
            }
        }
        
        try {
            recordStore.closeRecordStore();
        } catch (Exception e3) {
        }
        
        return result;
    }
    
    // 讀取特定資料區塊
    private int[] readRecord(String type) {
        if(recordStore != null) {
            try {
                if (type.equals("money")) {
                    return toInts(recordStore.getRecord(1), 2);
                }
                
                if (type.equals("open")) {
                    return toInts(recordStore.getRecord(2), 8);
                }
                
                if (type.equals("bag")) {
                    // -1 tells toInts to take the count from the first stored int. A bag passed to
                    // save must therefore begin with its own length: {2, 7, 9} reads back as {7,
                    // 9}.
                    return toInts(recordStore.getRecord(3), -1);
                }
                
                if (type.equals("use")) {
                    return toInts(recordStore.getRecord(4), 1);
                }
            } catch (Exception e) {
                System.out.println("取出資料時產生錯誤");
            }
        }
        return null;
    }
    
    // 將資料轉換為 bytes
    private static byte[] toBytes(int[] data) {
        byte[] result = null;
        
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            
            for (int i = 0; i < data.length; i++) {
                dataStream.writeInt(data[i]);
            }
            
            result = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        }
        
        return result;
    }
    
    // 將 bytes 轉換為資料
    private static int[] toInts(byte[] data, int size) {
        // A record with no data ends here as null.
        if(data == null) {
            return null;
        }
        
        if(size != -1) {
            // 固定資料大小
            int[] result = new int[size];
            
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                
                // If the record holds fewer than size ints, the read exception is swallowed and
                // the remaining slots stay 0. A byte counter suffices because the largest fixed
                // size is 8.
                for (byte i = 0; i < size; i++) {
                    result[i] = dataStream.readInt();
                }
                
                dataStream.close();
                byteStream.close();
            } catch (Exception e) {
            }
            
            return result;
        }
        
        // 長度不固定資料，第一個 int 為長度
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            
            // The stored length sets the array size. If fewer ints follow than it claims, the
            // catch returns null rather than a partial array.
            int[] dataArray = new int[dataStream.readInt()];
            
            for (int i = 0; i < dataArray.length; i++) {
                dataArray[i] = dataStream.readInt();
            }
            
            dataStream.close();
            byteStream.close();
            
            return dataArray;
        } catch (Exception e) {
            return null;
        }
    }
    
    // 檢查開關是否打開
    public final boolean isOpenFlagSet() {
        int[] openData;
        boolean hasAny = false;
        
        try {
            openData = load("open");
            
            // Only the first of the eight open flags is tested. A null result from load throws
            // here and leaves the answer false.
            if (openData[0] > 0) {
                hasAny = true;
            }
        } catch (Exception e) {
        }
        
        try {
            // load has already closed the store, so this second close normally throws and is
            // ignored.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        
        return hasAny;
    }
}
