/*
 * Parses a scene resource into tile layers, a tile-collision grid, actors and labels. The
 * constructor counts the resource's bytes in one pass, reopens it and reads it whole into data.
 * readScene then consumes data through pos with little-endian readers, and data is dropped
 * afterward. Header flag bits 0-3 each add a tile layer, bit 5 adds the physical grid and bit 4
 * the actor section. readActors creates actors plus 40 pooled ones and collects the distinct kinds
 * they need; only then does it build the SpriteLibrary and bind every actor to it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SceneLoader {
    //map文件输入流
    private InputStream stream;
    //map文件大小
    private int fileSize;
    //map文件内容
    private byte[] data;
    //加载文件位置
    private int pos;
    //层状态描述
    private short flags;
    //层地图数据
    private short[][][] tiles;
    //层标志：背景/精灵
    private int[] layerIds,layerStarts;
    //物理地图数据
    private byte[][] physicalIds;
    //精灵库
    private SpriteLibrary sprites;
    public int   sceneWidth;
    public int   sceneHeight;
    public int   tileWidth;
    public int   tileHeight;
    
    public short startEvent;
    public int    layerCount;
    public int    sheetCount;
    public String[] sheetNames;
    
    public int[]         layerWidths;
    public int[]         layerHeights;
    
    public int     actorCount;
    public Actor[]         actors;
    /**
     * Stays -1 when no loaded actor has kind 0; with several, the last one after sorting wins.
     */
    public int    playerIndex = -1;
    public int    labelCount;
    public int[]  labelOffsets;
    public short[] labelIds;
    public int[]         labelValues;
    public Actor  attackActor;
    /**
     * Bit set from kinds seen: kind 5 sets bit 1, kind 6 sets bits 0 and 1, and kinds 50-59 set
     * bit 2. The filter for kinds 71, 72 and 74 reads it.
     */
    public byte    typeMask;
    //资源库实例化
    private Runtime runtime	 = Runtime.getRuntime(); 
    private long memUsed;
    /**
     * Set true as soon as the resource opens, before any bytes are read.
     */
    public boolean loaded;

    //初始化加载地图
    public SceneLoader(String filename){
        System.out.println();
        System.out.println("//===========================================//");
        System.out.println("//            Scene Memory System            //");
        System.out.println("//===========================================//");
        System.gc();
        System.out.println("total memory: " + (runtime.freeMemory() >> 10) +" KB");
        try	{
            stream = getClass().getResourceAsStream(filename+".sce");
            if(stream == null){
                System.out.println( filename + ".sce not exist!" );
                loaded = false;
                return;
            }else loaded = true;
            // The length is found by reading byte by byte. The stream is then at its end, so it is
            // reopened before the full read.
            fileSize = 0;
            while(stream.read() != -1)	{
                fileSize++;
            }
            stream.close();
            stream = getClass().getResourceAsStream(filename+".sce");
            data = new byte[fileSize];
            new DataInputStream(stream).readFully(data,0,fileSize);
            stream.close();
        }	catch(IOException e) {
            System.out.println( filename + ".sce not exist!" );
            return;
        }
        // Parsing always starts at byte 0 of data; every reader below advances pos.
        pos = 0;
        typeMask = 0;
        readScene();
        // After parsing, only the arrays and fields filled from data remain; data itself is
        // released.
        data = null;
    }
    //字节读取
    private byte readByte() {
        return data[pos++];
    }
    //短整型读取
    private short readShort() {
        // The result is cast to short, so values of 0x8000 and above come back negative. This is
        // how the negative event ids compared in readActors arrive.
        return (short)((data[pos++]+256&0xff) + ((data[pos++]+256&0xff) << 8));
    }
    //整型数据读取
    private int readInt()	{
        return (data[pos++]+256&0xff) + ((data[pos++]+256&0xff) << 8)
        + ((data[pos++]+256&0xff) << 16) + ((data[pos++]+256&0xff) << 24);
    }
    //字符串读取
    private String readString()	{
        // Reads a fixed 32-byte field and always advances pos by 32. With a zero at i=5, six bytes
        // are consumed and pos then jumps 26 more. Without a zero, all 32 bytes form the string.
        int i;
        byte[] buffer = new byte[32];
        for (i=0; i<32; i++) {
            buffer[i] = readByte();
            if (buffer[i] == 0) {
                pos = pos + 31 - i;
                break;
            }
        }
        return new String(buffer,0,i);
    }
    //读取地图
    private void readScene() {
        System.gc();
        // memUsed brackets each section: free memory before minus free memory after gives the
        // bytes that section allocated, which is then printed.
        memUsed = runtime.freeMemory();
        //读取地图属性
        sceneWidth = readInt();
        sceneHeight = readInt();
        // readByte is signed, so a tile size above 127 comes back negative.
        tileWidth = readByte();
        tileHeight = readByte();
        flags = readShort();
        //筛选图层
        layerCount = 0;
        // Only bits 0-3 count as layers. For flags 0x35 that means bits 0 and 2, so 2 layers; bits
        // 4 and 5 request actors and the physical grid.
        if((flags&0x01)==0x01) layerCount++;
        if((flags&0x02)==0x02) layerCount++;
        if((flags&0x04)==0x04) layerCount++;
        if((flags&0x08)==0x08) layerCount++;
        //类型键名数量
        sheetCount = readInt();
        sheetNames = new String[sheetCount];
        //读取类型键名
        for (int i=0; i<sheetCount; i++) {
            sheetNames[i] = readString();
        }
        //开始事件
        startEvent = readShort();
        
        System.gc();
        memUsed -= runtime.freeMemory();
        System.out.println("scene information used " + memUsed + " Byte (" + (memUsed >> 10) +"KB)");
        
        // A negative start event from the file is clamped to 0.
        if (startEvent < 0){
            startEvent = 0;
        }
        System.gc();
        memUsed = runtime.freeMemory();
        // Layer arrays are built only when some layer bit is set; otherwise tiles and layerWidths
        // stay null.
        if((flags&0x0f)!=0){
            //检查层数据
            tiles = new short[layerCount][][];
            layerIds = new int[layerCount];
            layerStarts = new int[layerCount];
            layerWidths = new int[layerCount];
            layerHeights = new int[layerCount];
            for (int i=0; i<layerCount; i++) {
                //读取层
                layerWidths[i] = readInt();
                layerHeights[i] = readInt();
                // Tiles are indexed [x][y] with layerWidths as the x extent; the file stores x
                // fastest within each y.
                tiles[i] = new short[layerWidths[i]][layerHeights[i]];
                for (int y=0; y<layerHeights[i]; y++) {
                    for (int x=0; x<layerWidths[i]; x++){
                        tiles[i][x][y] = readShort();
                    }
                }
            }
        }
        System.gc();
        memUsed -= runtime.freeMemory();
        System.out.println("map data used " + memUsed + " Byte (" + (memUsed >> 10) +"KB)");
        //读取物理数据
        System.gc();
        memUsed = runtime.freeMemory();
        if ((flags&0x20)==0x20) {
            // The grid takes layer 0's width and height, so it relies on the layer section having
            // been read.
            physicalIds = new byte[layerWidths[0]][layerHeights[0]];
            for (int y=0; y<layerHeights[0]; y++) {
                for (int x=0; x<layerWidths[0]; x++){
                    physicalIds[x][y] = readByte();
                }
                // File rows are sceneWidth/tileWidth bytes long and only the first layerWidths[0]
                // are kept; with width 320, tileWidth 16 and 15 columns, 5 bytes are skipped per row.
                pos = pos + sceneWidth/tileWidth - layerWidths[0];
            }
        }
        System.gc();
        memUsed -= runtime.freeMemory();
        System.out.println("physical data used " + memUsed + " Byte (" + (memUsed >> 10) +"KB)");
        //读取精灵
        if ((flags & 0x10) == 0x10) {
            readActors();
        }
    }
    //检查开始状态下的精灵是否存在于图片资源库中
    private boolean checkTypeResource(short typeId){
        int tempId = 0;
        // Searches FRAME_IDS linearly. The matching index also selects the name in SPRITE_NAMES,
        // whose .anj resource is then opened only to prove it exists and is closed again.
        while(typeId != GameConstants.FRAME_IDS[tempId]){
            if (++ tempId == GameConstants.FRAME_IDS.length){
                System.out.println("Type Key Error:" + typeId + " doesn't exit!");
                return false;
            }
        }//检查动画数据库文件是否存在
        try{
            InputStream is = getClass().getResourceAsStream(GameConstants.SPRITE_NAMES[tempId]+".anj");
            if(is == null) {
                System.out.println( GameConstants.SPRITE_NAMES[tempId] + ".anj doesn't exit!" );
                return false;
            }
            is.close();
        } catch(IOException e) {
            System.out.println("Type Key Error:" + typeId + " doesn't exit!");
            return false;
        }
        return true;
    }
    //释放
    public void release(){
        sheetNames = null;
        tiles	 = null;
        layerWidths = null;
        layerHeights = null;
        layerIds  = null;
        layerStarts  = null;
        physicalIds  = null;
        if (actors != null){
            for (int i=0; i<actorCount; i++) {
                actors[i].release();
            }//for
            actors = null;
        }//if
        labelOffsets = null;
        labelIds  = null;
        labelValues  = null;
        if (attackActor != null) {
            attackActor.release();
        }
        attackActor = null;
        //精灵库
        if(sprites != null){
            sprites.clearArrays();
            sprites = null;
        }
    }
    //获取层数据
    public short getTile(int id, int x, int y) {
        // Returns -1 when there are no layers. Coordinates wrap by modulo, so x equal to the layer
        // width reads column 0. x and y must not be negative, since Java's % keeps the sign.
        return (tiles == null) ? -1 : tiles[id][x % layerWidths[id]][y % layerHeights[id]];
    }
    //获取物理数据
    public byte getPhysicalId(int x, int y) {
        // Returns 0 when there is no grid; wraps like getTile, with the same non-negative
        // precondition.
        return (physicalIds == null) ? 0 : physicalIds[x % layerWidths[0]][y % layerHeights[0]];
    }
    //精灵数据读取
    private void readActors() {
        System.gc();
        memUsed = runtime.freeMemory();
        //获取角色数量
        int objCount = readInt();
        // 40 extra slots hold the 20 pooled kind-80 and 20 pooled kind-60 actors appended after
        // the loaded ones. Label and skipped records use none of these slots.
        actors = new Actor[objCount + 20 + 20];
        // typeCount counts distinct types for the sprite library; actorCount counts actor
        // objects.
        int typeCount = 0;
        // Sized so that every record plus every FRAME_IDS entry fits, even if all of them are
        // distinct kinds.
        short[] actorTypeList = new short[objCount + GameConstants.FRAME_IDS.length];
        labelOffsets = new int[10];
        labelIds = new short[10];
        labelValues = new int[10];
        
        this.actorCount = 0;
        labelCount = 0;
        //获取精灵列表
        for (int i=0; i < objCount; i++) {
            short key = readShort();
            // Keys of 100 and above are labels: the id, an int offset, a skipped 40-byte name,
            // then events. Only event id 4010 reads an int value. An eleventh label breaks out of
            // the whole record loop, leaving later records unread.
            if (key >= 100) { //标签
                if (labelCount == 10) {
                    System.out.println("label overflow");
                    break;
                }
                labelIds[labelCount] = key;
                labelOffsets[labelCount] = readInt();
                //跳过名称
                pos = pos + 40;
                int eventCount = readInt();
                for (int j=0; j<eventCount; j++) {
                    readShort();
                    short id = readShort();
                    switch(id) {
                        case 4010:
                            labelValues[labelCount] = readInt();
                            break;
                        default:
                            break;
                    }//switch
                }//for
                labelCount++;
            }//if
            else if(!checkTypeResource(key)) {
                //跳过无资源的物体
                pos = pos + 4;  			//mapX
                pos = pos + 4;  			//mapY
                pos = pos + 4;  			//offsetY
                pos = pos + 32;   		//objectType
                //事件队列具体解析
                int eventCount = readInt();
                for (int j=0; j<eventCount; j++) {
                    short id = readShort();
                    pos = pos + 2;
                    switch(id) {
                        case 0: pos++; break;
                        case 1: pos = pos + 2; break;
                        case 2: pos = pos + 4; break;
                        case 3: pos = pos + 32;break;
                        default: break;
                    }//switch
                }//for
            }//else if
            else {
                int idCount = 0;        //种类总数统计
                //第一个种类
                if (typeCount == 0) {
                    actorTypeList[typeCount] = key;    //存入种类信息
                    typeCount++;                       //种类总数计数
                }//if
                else {
                     //其它种类存储
                     while(key != actorTypeList[idCount]) {
                        if ((++idCount) == typeCount) {
                            break;
                        }//if
                    }//while
                    if(idCount == typeCount) {
                        actorTypeList[typeCount] = key;
                        typeCount++;
                    }//if
                }//else
                if (key == 5){
                    this.typeMask |= 2;
                }
                else if (key == 6) {
                    this.typeMask |= 3;
                }
               
             else if(key >= 50 && key < 60){
                    this.typeMask |= 4;
               }
                // The Actor is built before any library exists, so only its per-kind defaults are
                // set here. The record holds posX, posY, a movementType byte, 3 skipped bytes and
                // a skipped 32-byte type name.
                actors[this.actorCount] = new Actor(key);
                actors[this.actorCount].posX = readInt();
                actors[this.actorCount].posY = readInt();
                actors[this.actorCount].movementType = readByte();
                pos = pos + 3;
                pos = pos + 32;
                //具体参数解析
                int eventCount = readInt();
                for (int j=0; j<eventCount; j++) {
                    short type = readShort();
                    short id = readShort();
                    // Event id -19488 reads the layer byte and -5387 reads offsetY as an int. Any
                    // other id skips its payload by type, using the same widths as the skip branch
                    // above.
                    switch(id) {
                        case -19488:
                            actors[this.actorCount].layer = readByte();
                            break;
                       // 添加y轴偏移
                        case -5387:
                            actors[this.actorCount].offsetY = readInt();
                            break;
                        default:
                            switch(type) {
                                case 0:
                                    pos++; 
                                    break;
                                case 1:
                                    pos = pos + 2;
                                    break;
                                case 2:
                                    pos = pos + 4;
                                    break;
                                case 3:
                                    pos = pos + 32;
                                    break;
                                default: 
                                    break;
                            }//switch
                    }//switch
                }//for
                this.actorCount++;
            }//else
        }//for
        //加入预留角色
        for (int i=this.actorCount; i<this.actorCount + 20; i++) {
            actors[i] = new Actor((short)80);
            actors[i].state = 0;
            actors[i].layer = 1;
        }
        //加入第二组预留角色
        for (int i=this.actorCount + 20; i<this.actorCount + 20 + 20; i++) {
            actors[i] = new Actor((short)60);
            actors[i].state = 0;
            actors[i].layer = 1;
        }
        //角色X轴排序
        for (int i=0; i < this.actorCount - 1; i++) {
            for (int j=i+1; j < this.actorCount; j++) {
                if (actors[i].posX > actors[j].posX) {
                    Actor t = actors[i];
                    actors[i] = actors[j];
                    actors[j] = t;
                }//if
            }//for
        }//for
        //标签按偏移排序
        int t = 0;
        // Labels are sorted by offset, and ids and values are swapped in the same step so the
        // three arrays stay aligned.
        for (int i=0; i < labelCount - 1; i++) {
            for (int j=i+1; j < labelCount; j++) {
                if (labelOffsets[i] > labelOffsets[j]) {
                    t = labelOffsets[i];
                    labelOffsets[i] = labelOffsets[j];
                    labelOffsets[j] = t;
                    short p = labelIds [i];                   
                    labelIds[i] = labelIds[j];
                    labelIds[j] = p;
                    int v = labelValues[i];
                    labelValues[i]= labelValues[j];
                    labelValues[j] =  v;
                }//if
            }//for
        }//for
        //查找玩家角色
        for (int i=0; i < this.actorCount; i++) {
            if (actors[i].kind == 0) {
                playerIndex = i;
                actors[i].movementType = 1;
            }//if
        }//for
        //补充60~99类型的动作资源
        short tempId;
        // Adds the kinds 60-99 from FRAME_IDS that have resources to the type list. Kind 71 is
        // kept only if kind 5 or 6 appeared. Kinds 72 and 74 are kept only if kind 6 appeared,
        // since only kind 6 sets bit 0.
        for (int i=0; i<GameConstants.FRAME_IDS.length; i++) {
            tempId = GameConstants.FRAME_IDS[i];
            if (tempId >= 60 && tempId < 100) {  
                if (checkTypeResource(tempId)){
                    //尖刺过滤
                    if (tempId == 71 || tempId == 72 || tempId == 74){
                    if (tempId == 71 && (typeMask & 3) == 0) { 
                        continue;
                    }
                    if ((tempId == 72 || tempId == 74) && (typeMask & 1) == 0) {
                        continue;
                    }
                }
                    int idCount = 0;
                    while (idCount < typeCount && actorTypeList[idCount] != tempId) {
                        idCount++;
                    }
                    if (idCount == typeCount) {
                        actorTypeList[typeCount] = tempId;
                        typeCount++;
                    }
                }
           }
       }
       // The attack actor has kind 81, starts inactive and sits at a fixed position; it is bound
       // to the library below like the others.
       attackActor = new Actor((short)81);
       attackActor.state = 0;
       attackActor.posX = 88;
       attackActor.posY = 104;
       attackActor.offsetY = 0;
       
    System.gc();
    memUsed -= runtime.freeMemory();
    System.out.println("sprite data used " + memUsed + " Byte (" + (memUsed >> 10) +"KB)");
    //资源库加载
    System.gc();
        // setLibrary needs the library, so frames are resolved only after every actor, including
        // the pools, exists.
        sprites = new SpriteLibrary(typeCount, actorTypeList);
        for (int i=0; i < this.actorCount + 20 + 20; i++) {
            actors[i].setLibrary(sprites);
        }//for
        //attackActor
        attackActor.setLibrary(sprites);
        
        actorTypeList = null;
    }//end readActors
    //设置物理数据
    public void setPhysicalId(int x, int y, int id) {
        if (physicalIds == null) return;
        if (x >= layerWidths[0] || y >= layerHeights[0]) {
            System.out.println("Set physical ID failed: use the coordinate based on tile or check the coordinate if correct.");
            return;
        }//if
        physicalIds[x][y] = (byte)id;
    }//end  setPhysicalId
}
