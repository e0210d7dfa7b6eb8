/*
 * Drives a Bluetooth LE firmware upgrade as a state machine in which each completed write triggers
 * the next step. OTA_Process_Start loads the image, computes a 16-bit byte-sum checksum and sends
 * an erase command; after that, the write callback in sendData calls OTA_Process_doing, which
 * picks the next step from actionType. The image goes out in 5120-byte sections of 20-byte
 * packets, and each section starts with a header that holds its address, size and checksum. After
 * each full section the device's reply is read, and the section is resent if the checksums differ.
 * A final upgrade command follows, and its read reply sets the result that getotaresult returns.
 */
package com.prinedex.intelligentdoorlock.utils;

import android.os.Handler;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.prinedex.intelligentdoorlock.base.EventBusModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;

/**
 * OTA升级帮助类
 *
 */
public class OTAUtil {
    /**
     * Values stored in actionType; OTA_Process_doing chooses its next step from them, and
     * getactiontype exposes the current one.
     */
    public static final byte ACTIONTYPE_CMD_FW_WRITE_START = 1;//开始固件写入事件
    public static final byte ACTIONTYPE_CMD_FW_WRITE_END = 2;//结束固件写入事件
    public static final byte ACTIONTYPE_CMD_FW_ERASE = 3;///擦除固件事件
    public static final byte ACTIONTYPE_CMD_FW_WRITE = 4;///固件写入事件
    public static final byte ACTIONTYPE_CMD_FW_UPGRADE = 5;///固件升级事件(验证)
    public static final byte ACTIONTYPE_CMD24K_FW_ERASE = 6;////24k擦除固件
    public static final byte ACTIONTYPE_CMD24K_FW_WRITE = 7;///24k写入固件
    public static final byte ACTIONTYPE_CMD24K_FW_UPGRADE = 8;///24k固件升级事件(验证)
    public static final byte ACTIONTYPE_CMD_FW_FINISH = 9; ///在4k的BOOTLDAER上验证固件完成
    public static final byte ACTIONTYPE_CMD_FW24k_FINISH = 10; ///在24k的BOOTLDAER验证固件完成
    public static final byte ACTIONTYPE_CMD4K_FW_ERASE = 11; ///在4k的BOOTLDAER上擦除固件
    public static final byte ACTIONTYPE_CMD4K_FW_WRITE = 12;  //在4k的BOOTLDAER写入固件
    public static final byte ACTIONTYPE_CMD4K_FW_UPGRADE = 13; //在4k的BOOTLDAER升级程序
    public static final byte ACTIONTYPE_CMD_FW4k_FINISH = 14;///在4k的BOOTLDAER上验证固件完成

    public static final byte ACTIONTYPE_CMD24K_FW_WRITE_START = 15;///固件WRITE START
    public static final byte ACTIONTYPE_CMD24K_FW_UPGRADE_V30 = 16;///固件UPGRADE(V30)
    public static final byte ACTIONTYPE_CMD24K_FW_WRITE_END = 17;  ///固件写入完成

    BleDevice mBleDevice = null;
    private byte[] ReadData = null; //升级文件读
    private String OTA_FilePath = null;
    private int SendPacketID = 0;  //起始发送的包
    public String processresult;
    private int SendPacketAllNum = 0; //发送的总包数//
    /**
     * Index of the next section to announce; it is incremented right after each section header is
     * sent.
     */
    private int SendSectionID = 0; //段ID
    private int LastPacketByte = 0; //最后一包的数量
    private int CRC = 0; //校验值
    private byte Xor = 0;
    /**
     * Unsigned byte sum of the section currently being sent, compared with the device's reply to
     * decide on a resend.
     */
    private int SECTION_CRC = 0; //段cRC校验值
    private boolean oat_start_result;

    final int MAX_TRANS_COUNT_V30 = 20; //ota最大升级数据包20 byte
    final int MAX_TRANS_SECTIONALL_COUNT = 0x1400; //每段最大字节数，5K byte  ota升级需要分段进行
    final int MAX_TRANS_SECTIONALL_PACKET_COUNT = MAX_TRANS_SECTIONALL_COUNT / MAX_TRANS_COUNT_V30; //每个段中最大的懂得数据包数 256
    /**
     * Opcodes sent as the first byte of each command frame.
     */
    final byte CMD_FW_WRITE_START = (byte) 0x14; ///PPT 固件写入命令
    final byte CMD_FW_ERASE = (byte) 0x16; ///PPT擦除固件
    final byte CMD_FW_WRITE = (byte) 0x17; ///PPT固件写入
    final byte CMD_FW_UPGRADE = (byte) 0x18; ///PPT固件升级(验证)
    final byte CMD_FW_UPGRADEV20 = (byte) 0x15;
    final byte CMD24K_FW_ERASE = (byte) 0x20;
    final byte CMD24K_FW_WRITE = (byte) 0x21;
    final byte CMD24K_FW_UPGRADE = (byte) 0x22;
    final byte CMD4K_FW_ERASE = (byte) 0x11;
    final byte CMD4K_FW_WRITE = (byte) 0x12;
    final byte CMD4K_FW_UPGRADE = (byte) 0x13;
    final byte CMD24K_FW_WRITE_START = (byte) 0x23;
    final byte CMD24K_FW_UPGRADE_V30 = (byte) 0x24;
    final byte ERR_COMMAND_SUCCESS = (byte) 0x00;
    final byte ERR_COMMAND_FAILED = (byte) 0x01;
    final byte EVT_COMMAND_COMPLETE = (byte) 0x0e;
    final int MAX_TRANS_COUNT = 15;
    private int MAX_TRANS_SECTIONALL_SIZE = 0; //每段的字节的最大容量 5K byte

    /**
     * Chooses what a successful write triggers: false feeds the written bytes back into
     * OTA_Process_doing, true first reads from the device and feeds the reply in.
     */
    private boolean isReceive = false;

    private int actionType = 0;

    /**
     * Current step truncated to a byte; it equals ACTIONTYPE_CMD_FW_FINISH after verification,
     * after any write or read failure, or when the file cannot be read.
     */
    public byte getactiontype() {

        return (byte) actionType;
    }

    /**
     * Integer percent of data packets sent, rounded down: 128 of 500 gives 25, and it is 0 before
     * the packet count is known.
     */
    public int getsendprocess() {
        if (SendPacketAllNum != 0) {
            return (100 * SendPacketID / SendPacketAllNum);
        } else
            return 0;
    }

    /**
     * True only after a matching verification reply; failure callbacks set the finish action type
     * without touching this flag.
     */
    public boolean getotaresult()
    {
        return  oat_start_result;
    }

    /**
     * OTA_Process_init clears OTA_FilePath, so the path has to be stored after it, as here;
     * swapping the two lines would leave OTA_Process_Start with a null path.
     */
    public OTAUtil(BleDevice mdev, String filepatch) {
        mBleDevice = mdev;
        OTA_Process_init();
        OTA_FilePath = filepatch;

    }

    /**
     * Both callbacks are empty, so unlike sendData this write never advances the upgrade steps.
     */
    void sendUartData(byte[] data) {

        BleManager.getInstance().write(
                mBleDevice,
               "",
               "",
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {

                    }
                });

    }

    /**
     * Every upgrade step after the erase is chained through this write callback, so a step runs
     * only after the previous write succeeds.
     */
    void sendData(byte[] data) {

        BleManager.getInstance().write(
                mBleDevice,
                 "",
                "",
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(!isReceive) {
                            Log.i("", "Send PacketID:" + SendPacketID + "  AllNum:" + SendPacketAllNum);
                            OTA_Process_doing(0, data);
                        }
                        else
                        {
                            Log.i("", "Receive PacketID:" + SendPacketID + "  AllNum:" + SendPacketAllNum);
                           receiveData();
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        actionType = ACTIONTYPE_CMD_FW_FINISH;// 写入失败，结束升级（结果为失败）
                    }
                });
    }

    /**
     * The bytes read reach OTA_Process_doing only if isReceive is still set when the read
     * completes.
     */
    void receiveData() {

        BleManager.getInstance().read(
                mBleDevice,
          "",
                "",
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(final byte[] data) {


                         Log.i("", "ACTION_DATA_READ");
                         if(isReceive) {
                             OTA_Process_doing(0, data);
                         }
                    }

                    @Override
                    public void onReadFailure(final BleException exception) {
                        actionType = ACTIONTYPE_CMD_FW_FINISH;// 读取失败，结束升级（结果为失败）
                    }
                });
    }


    /**
     * Sends an empty write before erasing; OTA_Process_Start then waits 500 ms.
     */
    void OTA_Speed_BLE() {

        sendUartData(new byte[]{});

    }


    /**
     * Resets counters and checksums for a new run; isReceive and oat_start_result are left as they
     * are, so a true result survives the reset done at the finish step.
     */
    void OTA_Process_init() {

        SendPacketID = 0;
        SendPacketAllNum = 0;
        OTA_FilePath = null;
        CRC = 0; //校验值
        ReadData = null;
        actionType = 0;
        SendSectionID = 0;
        SECTION_CRC = 0;
        MAX_TRANS_SECTIONALL_SIZE = 0; //每段的字节数  5K byte

    }

    /**
     * Every shown caller passes flag 0; data is the packet just written when isReceive was false,
     * or the bytes read from the device when it was true.
     */
    void OTA_Process_doing(int flag, byte[] data) {
        Log.i("","actionType="+actionType);
       if (actionType == ACTIONTYPE_CMD_FW_ERASE) {
            Log.i("","");
            // The first section header goes out one second after the erase write succeeds; data
            // here is the two-byte erase command, and SendSectionID is still 0, so the section
            // checksum check is skipped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("","Write_Flash_Start_V30");
                    OTA_Write_Flash_Start_V30(data);

                }
            }, 1000);

        } else if (actionType == ACTIONTYPE_CMD_FW_WRITE) {
            OTA_Write_All_Flash(flag);
        } else if (actionType == ACTIONTYPE_CMD_FW_WRITE_START) {
            OTA_Write_Section_All_Flash(flag);//每段发送
        } else if (actionType == ACTIONTYPE_CMD_FW_WRITE_END) { //写固件结束后才开始校验

            // data is the reply read after a full section; OTA_Write_Flash_Continue_V30 checks it,
            // then sends either the next section's header or the same one again.
            OTA_Write_Flash_Continue_V30(data);

        } else if (actionType == ACTIONTYPE_CMD_FW_UPGRADE) {
            // Reached from the write callback of the last data packet.
            OTA_Upgrade_Flash_V30(ReadData.length, CRC);
        } else if ((actionType == ACTIONTYPE_CMD24K_FW_ERASE)||(actionType == ACTIONTYPE_CMD24K_FW_WRITE )||
                (actionType == ACTIONTYPE_CMD24K_FW_UPGRADE )|| (actionType == ACTIONTYPE_CMD4K_FW_ERASE )||
                (actionType == ACTIONTYPE_CMD4K_FW_WRITE )|| (actionType == ACTIONTYPE_CMD4K_FW_UPGRADE )) {


        } else if (actionType == ACTIONTYPE_CMD_FW_FINISH) {
            // data is the reply read after the upgrade command and must hold at least 4 bytes;
            // success needs byte 0 equal to 0x0e and byte 3 equal to 1, and any other reply leaves
            // oat_start_result unchanged.
            boolean pass1 = ((data[0] & 0xff) == EVT_COMMAND_COMPLETE) ? true : false;
            boolean pass2 = ((data[3] & 0xff) == 0x1) ? true : false;
            if ((pass1 & pass2) == true) {
                oat_start_result = true;
            }

            OTA_Process_init();
            actionType = ACTIONTYPE_CMD_FW_FINISH;// 保持完成状态，升级线程据此结束

        }

    }

    /**
     * Blocks the calling thread for 500 ms before erasing.
     */
    public void OTA_Process_Start() {
        ReadData = ReadOTAFileBinary(OTA_FilePath);
        if (ReadData == null) {
            actionType = ACTIONTYPE_CMD_FW_FINISH;// 升级文件读取失败，结束升级（结果为失败）
            return;
        }

        // CRC is the sum of all bytes read as unsigned values, kept to 16 bits: bytes 0xFF and
        // 0x02 give 257, and 65535 plus 3 wraps to 2. It starts from whatever OTA_Process_init or
        // an earlier run left.
        for (int index = 0; index < ReadData.length; index++) {
            int v = ReadData[index] & 0xff;
            CRC += v;
            CRC &= 65535;
        }
        Log.i("", "OTA_Process_Start CRC ==>" + CRC);
        OTA_Speed_BLE();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        OTA_Erase_Flash();
    }

    /**
     * Its successful write leads to the delayed header of section 0.
     */
    void OTA_Erase_Flash() {
            actionType = ACTIONTYPE_CMD_FW_ERASE;
            Log.i("", "OTA_Erase_Flash Start");
           sendData(new byte[]{CMD_FW_ERASE, 0x00});
    }


    void OTA_Write_Flash_Start_V30(byte[] data) {
        Log.i("", "OTA_Write_Flash_Start_V30");
        // Packet count is the image length divided by 20, rounded up: 10000 bytes give 500 packets
        // and 10001 bytes give 501.
        SendPacketAllNum = ReadData.length / MAX_TRANS_COUNT_V30;
        if (ReadData.length % MAX_TRANS_COUNT_V30 != 0)
            SendPacketAllNum++;
        OTA_Write_Flash_Continue_V30(data);
    }

    void OTA_Write_Flash_Continue_V30(byte[] data) {
        Log.i("", "OTA_Write_Flash_Continue");
        actionType = ACTIONTYPE_CMD_FW_WRITE_START;
        Log.i("", "SendSectionID ==>" + SendSectionID);
            /*
             * 段校验，如果校验不一致重发
             */
        if (SendSectionID != 0 && data != null && data.length >= 8) {
            // Bytes 6 and 7 of the reply hold the device's section checksum, low byte first. On a
            // mismatch the section counter steps back and SendPacketID rewinds to that section's
            // first packet (section 1 starts at packet 256), so the same section is sent again.
            int tempcrc = (((data[7] & 0xff) << 8) | ((data[6] & 0xff))) & 0xffff;
            if (tempcrc != (SECTION_CRC & 0xffff)) {
                Log.i("", "SECTION resend:" + SendSectionID + " check device:"+ tempcrc + " check app:" + SECTION_CRC);
                SendSectionID--;
                SendPacketID = SendSectionID * MAX_TRANS_SECTIONALL_PACKET_COUNT;
            }
        }
        // A full 5120-byte section is used while more than 256 packets remain; otherwise the
        // section holds the image's remaining bytes. With 10000 bytes, section 0 has 500 packets
        // left and takes 5120 bytes, and section 1 has 244 left and takes 10000 − 5120 = 4880.
        if ((SendPacketAllNum - SendPacketID) > MAX_TRANS_SECTIONALL_PACKET_COUNT)
            MAX_TRANS_SECTIONALL_SIZE = MAX_TRANS_SECTIONALL_COUNT;
        else
            MAX_TRANS_SECTIONALL_SIZE = ReadData.length - SendSectionID * MAX_TRANS_SECTIONALL_COUNT; //最后一段剩余的字节数

        // Only the low 16 bits of this sum go into the header.
        SECTION_CRC = 0;
        Log.i("", "SendPacketID ==>" + SendPacketID);
        Log.i("", "SendPacketAllNum ==>" + SendPacketAllNum);
        Log.i("", "MAX_TRANS_SECTIONALL_PACKET_COUNT ==>" + MAX_TRANS_SECTIONALL_PACKET_COUNT);
        Log.i("", "MAX_TRANS_SECTIONALL_SIZE ==>" + MAX_TRANS_SECTIONALL_SIZE);
        Log.i("", "MAX_TRANS_SECTIONALL_COUNT ==>" + MAX_TRANS_SECTIONALL_COUNT);
        Log.i("", "SendSectionID ==>" + SendSectionID);
        Log.i("", "SendSectionID*MAX_TRANS_SECTIONALL_COUNT ==>" + SendSectionID*MAX_TRANS_SECTIONALL_COUNT);
        Log.i("", "ReadData.length ==>" + ReadData.length);
        for (int i = 0; i < MAX_TRANS_SECTIONALL_SIZE; i++)
        {
            int v = ReadData[SendSectionID*MAX_TRANS_SECTIONALL_COUNT+i] & 0xff;
            SECTION_CRC+= v;
        }
        Log.i("", "SECTION_CRC"  + " ==>" + SECTION_CRC);
        OTA_Write_Flash_section_start(SECTION_CRC, MAX_TRANS_SECTIONALL_SIZE, SendSectionID);
        // SendSectionID now points one past the section just announced, which is why the resend
        // check decrements it; isReceive false makes the header's write callback start the data
        // packets.
        SendSectionID++;
        isReceive = false;
    }

    /**
     * Header layout: opcode 0x14, 0x13, a 4-byte flash address equal to section × 5120, a 2-byte
     * size and a 2-byte checksum, all little-endian; section 2 gives address 10240, sent as 00 28
     * 00 00.
     */
    void OTA_Write_Flash_section_start(int ltotal_crc, int allbufsize, int sectionid)        //ota升级每段数据前需要发送原段crc值，长度和索引
    {
        byte[] ota_data = new byte[10];  //10byte
        int index = 0;
        int flash_addr=sectionid * MAX_TRANS_SECTIONALL_COUNT;
        ota_data[index++] = CMD_FW_WRITE_START;
        ota_data[index++] = 0x13;
        ota_data[index++] = (byte) (flash_addr & 0xff);
        ota_data[index++] = (byte) ((flash_addr & 0xff00) >> 8);
        ota_data[index++] = (byte) ((flash_addr & 0xff0000) >> 16);
        ota_data[index++] = (byte) ((flash_addr & 0xff000000) >> 24);
        ota_data[index++] = (byte) (allbufsize & 0xff);
        ota_data[index++] = (byte) ((allbufsize & 0xff00) >> 8);
        ota_data[index++] = (byte) (ltotal_crc & 0xff);
        ota_data[index++] = (byte) ((ltotal_crc & 0xff00) >> 8);
        sendData(ota_data);
    }


    /// <summary>
    /// 分段发送flash数据
    /// </summary>
    /// <param name="flag">为0时继续发送，否则通知升级失败</param>
    void OTA_Write_All_Flash(int flag) {
        // Uses 15-byte packets, so packet n starts at byte n × 15.
        int localSendPacketID = SendPacketID * MAX_TRANS_COUNT;
        byte[] ota_data = new byte[MAX_TRANS_COUNT];

        if (flag == 0) {
            // When every packet is sent, actionType 0 matches no step in OTA_Process_doing, and
            // the chain ends.
            if (SendPacketID == SendPacketAllNum)  //页数循环
                actionType = 0;   //循环完成清0
            else {

                if (SendPacketID == SendPacketAllNum - 1) {
                    // The final packet copies only the remaining bytes and leaves the rest of the
                    // buffer zero; the switched actionType makes its write callback send the
                    // upgrade command.
                    System.arraycopy(ReadData, localSendPacketID, ota_data, 0, ReadData.length - localSendPacketID);
                    actionType = ACTIONTYPE_CMD_FW_UPGRADE;
                } else {
                    System.arraycopy(ReadData, localSendPacketID, ota_data, 0, MAX_TRANS_COUNT);
                }
                OTA_Write_Flash(ota_data, SendPacketID);
                SendPacketID++;
            }
            NumberFormat ndFormat
                    = NumberFormat.getInstance();
            ndFormat.setMaximumFractionDigits(2);
            // Percentage text with up to two decimals: 1 of 3 packets gives 33.33%.
            processresult = ndFormat.format((((float) SendPacketID) / SendPacketAllNum) * 100) + "%";
        } else {
            // A non-zero flag posts an EventBus event of type 01 instead of sending anything.
            EventBusModel eventBusModel = new EventBusModel();
           eventBusModel.setType("01");
            EventBus.getDefault().post(eventBusModel);
        }


    }

    /// <summary>
    /// 每段发送flash数据
    /// </summary>
    void OTA_Write_Flash(byte[] buff, int sendno) {
        // Frame layout: opcode 0x17, 0x13, a 2-byte little-endian byte address (packet × 15), a
        // length byte, then the data; with the 15-byte buffers from OTA_Write_All_Flash it fills
        // all 20 bytes and the length is always 15.
        byte[] ota_data = new byte[20];
        int index = 0;
        int OTA_ADDR = (sendno) * MAX_TRANS_COUNT;
        ota_data[index++] = CMD_FW_WRITE;
        ota_data[index++] = 0x13;
        ota_data[index++] = (byte) (OTA_ADDR & 0xff);
        ota_data[index++] = (byte) ((OTA_ADDR & 0xff00) >> 8);
        ota_data[index++] = (byte) buff.length;  //数据长度
        for (int i = 0; i < buff.length; i++)
            ota_data[index++] = buff[i];
        Log.i("", "OTA_Write_Flash");
        Log.i("", "isReceive--->");
        sendData(ota_data);

    }

    void OTA_Write_Section_All_Flash(int flag) {
        // Raw 20-byte packets with no per-packet header; packet n starts at byte n × 20.
        int localSendPacketID = SendPacketID * MAX_TRANS_COUNT_V30;
        byte[] ota_cmd = new byte[MAX_TRANS_COUNT_V30];

        if (flag == 0) {
            Log.i("", "SendPacketID ==>" + SendPacketID);
            Log.i("", "MAX_TRANS_COUNT_V30 ==>" + MAX_TRANS_COUNT_V30);
            Log.i("", "srcPos ==>" + localSendPacketID);
            Log.i("", "SendPacketAllNum ==>" + SendPacketAllNum);
            if (SendPacketID == SendPacketAllNum)  //页数循环
                actionType = 0;   //循环完成清0
            else {

                // The last packet carries the remaining bytes zero-padded to 20: 10000 bytes end
                // with a full packet 499 at offset 9980, while 10001 bytes end with packet 500
                // holding 1 byte and 19 zeros.
                if (SendPacketID == SendPacketAllNum - 1) {
                    /**
                     * 最后一包数据小于MAX_TRANS_COUNT_V30，单独计算，这里工作模式自动纠正为0x18
                     */
                    System.arraycopy(ReadData, localSendPacketID, ota_cmd, 0, (ReadData.length - localSendPacketID));

                    actionType = ACTIONTYPE_CMD_FW_UPGRADE;
                } else {

                    System.arraycopy(ReadData, localSendPacketID, ota_cmd, 0, MAX_TRANS_COUNT_V30);

                }
                OTA_Write_Secton_Flash(ota_cmd, SendPacketID);
                SendPacketID++;
            }
            Log.i("", "SendPacketID%MAX_TRANS_SECTIONALL_PACKET_COUNT ==>" + SendPacketID % MAX_TRANS_SECTIONALL_PACKET_COUNT);
            // After every 256th packet, which ends a full section, the next step reads the
            // device's section checksum; the last packet is excluded because it already leads to
            // the upgrade command. For example, after packet 255 SendPacketID is 256, so that
            // write's callback reads instead of sending.
            if (actionType != ACTIONTYPE_CMD_FW_UPGRADE && SendPacketID % MAX_TRANS_SECTIONALL_PACKET_COUNT == 0) { ///每段256包发送完后，读取设备的段校验结果
                actionType = ACTIONTYPE_CMD_FW_WRITE_END;
                isReceive = true;
                Log.i("","Section:"+Integer.toString( SendPacketID/ MAX_TRANS_SECTIONALL_PACKET_COUNT));
            }
        }
    }

    /**
     * Pid is not used; the packet is written exactly as given.
     */
    void OTA_Write_Secton_Flash(byte[] Flash, int Pid) {

        sendData(Flash);
    }

    /// <summary>
    /// 升级固件
    /// </summary>
    /// <param name="FlashLength">数据总长度</param>
    /// <param name="CheckSum">数据校验值</param>
    void OTA_Upgrade_Flash_V30(int FlashLength, int CheckSum) {
        Log.i("", "OTA_Upgrade_Flash CRC_V30:" + CheckSum + "Size" + FlashLength);

        // Setting the finish type and isReceive before sending makes this write's callback read
        // the device's verification reply, which OTA_Process_doing then evaluates.
        actionType = ACTIONTYPE_CMD_FW_FINISH;

        isReceive = true;
            // Layout: opcode 0x18, 0x13, a 4-byte image length and a 2-byte checksum,
            // little-endian; a length of 10000 is sent as 10 27 00 00.
            sendData(new byte[]{CMD_FW_UPGRADE, 0x13,
                    (byte) (FlashLength & 0xff), (byte) ((FlashLength & 0xff00) >> 8),
                    (byte) ((FlashLength & 0xff0000) >> 16), (byte) ((FlashLength & 0xff000000) >> 24),
                    (byte) (CheckSum & 0xff), (byte) ((CheckSum & 0xff00) >> 8)});
    }

    /**
     * Reads the whole file in one call sized by available(); any IOException, a missing file
     * included, is printed and yields null, which OTA_Process_Start treats as a failed upgrade.
     */
    byte[] ReadOTAFileBinary(String sFileName) {
        File file = new File(sFileName);  //升级的全路径
        try {
            FileInputStream binread = new FileInputStream(file);
            int file_len = binread.available();
            byte[] buffer = new byte[file_len];
            binread.read(buffer);
            binread.close(); //读取
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
