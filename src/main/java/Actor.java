import javax.microedition.lcdui.Graphics;

/**
 * Animation state for one map object; frame timing and geometry come from scene through frameId
 * and frameIndex, so setScene must run before paint, update, setAnimIndex or the bounds getters.
 */
public class Actor {
    //精灵库
    SpriteLibrary scene = null;
    //动作数据库对应的帧ID，索引号
    private int frameId, frameIndex;
    //用于杀敌判断的区域
    private int[] hitBox;
    //显示位置
    private int[] bounds;
    private int[] cache;
    //影子
    private int shadowFrameId, shadowFrameIndex;
    private int extra;
    // 精灵X轴方向坐标
    public int posX;
    // 精灵Y轴方向坐标
    public int posY;
    //偏移量
    public int offsetY;
    //显示坐标
    public int screenX;
    public int screenY;
    public int prevOffsetY;
    //移动类型
    public byte movementType;
    //层级
    public byte layer;
    //状态
    public byte state;
    //组
    public byte category;
    //速度
    public byte speed;
    //组内优先级
    public byte priority;
    //获取动作循环方式
    public byte animMode;
    //延迟
    public byte delay;
    //基高
    public int baseHeight;
    //计时器
    public int timer;
    //移动速度
    public short speedLimit;
    //射出的子弹种类
    public short weaponKind;
    //跳跃上升中
    public byte rising;
    //精灵个数
    public byte frameCount;
    public byte tick;
    //动画帧间隔
    public short ticksPerFrame;
    //精灵动画帧总数
    public int frameTotal;
    //当前精灵帧
    public int frame;
    //动作类型，一种分组
    public int animIndex;
    //种类ID
    public short kind;
    //特殊事件计时器
    public int invincibleTimer;
    //无敌标识
    public boolean invincible;
    //创建角色
    public Actor(short kind) {
        // Runs before scene is set, so setKind only fills the per-kind defaults here.
        setKind(kind);
        hitBox = new int[4];
        bounds = new int[4];
        invincible = false;
    }
    //资源释放
    public void release() {
        scene = null;
        hitBox = null;
        bounds = null;
        cache = null;
    }
    //设置所属场景，即精灵库
    public void setScene(SpriteLibrary scene) {
        this.scene = scene;
        //根据动作类型获取帧ID
        frameId = scene.typeIndex(kind);
        //根据帧ID和动作类型获取动作数据库的索引号
        frameIndex = scene.findActionIndex(frameId, animIndex);
        //根据动作数据库索引号，获取帧间隔和帧总数
        ticksPerFrame = scene.getDuration(frameId, frameIndex);
        frameTotal = scene.getFrameCount(frameId, frameIndex);
        screenX = posX;
        screenY = posY;
        prevOffsetY = offsetY;
    }
    //重置种类
    public void setKind(short kind){
        this.kind = kind;
        // Starts at -1 so the first update raises it to 0 and shows frame 0.
        tick = -1;
        frame = 0;
        state = 1;//1:运动
        layer = 1;//层级
        category = 0;//组
        movementType = 3;//移动类型
        animIndex = 1;//动画类型
        speedLimit = 0;
        timer = -1;
        delay = 0;
        invincibleTimer = 0;//特殊事件计时器
        //角色信息
        switch(this.kind){
            case 0://碎石
                speedLimit = 5;
                baseHeight = 14;
                timer = baseHeight;
                weaponKind = 60;
                frameCount = 4;
                break;
            //水果（1）
            case 1:
                speedLimit = 1;
                timer = 20;
                weaponKind = 70;
                frameCount = 12;
                delay = 1;
                break;
            //肉（2）
            case 2:
                speedLimit = 3;
                timer = 30;
                weaponKind = 70;
                frameCount = 12;
                delay = 1;
                // The low random bit shifted left gives 0 or 2.
                movementType = (byte)(Math.abs(GameCanvas.rand.nextInt()&1)<<1);
                break;
            //生命（3）
            case 3:
                speedLimit = 2;
                timer = 30;
                weaponKind = 70;
                frameCount = 12;
                delay = 1;
                break;
            //雷（4）
            case 4:
                speedLimit = 4;
                timer = 50;
                weaponKind = 73;
                frameCount = 10;
                delay = 2;
                movementType = (byte)(Math.abs(GameCanvas.rand.nextInt()&1)<<1);
                break;
            //宝石
            case 20:
                weaponKind = 61;
                frameCount = 8;
                break;
            case 22:
                weaponKind = 63;
                frameCount = 10;
                break;
            //肖特     
            case 30:
                delay = 1;
                break;
            //考拉
            case 31:
                delay = 1;
                break;
            
            //子弹
            case 40:
                timer = 1;
                delay = 3;
                break;
            case 60://宝石收集
                delay = 10;
                break;
            case 61:
                delay = 20;
                break;
            case 63:
                delay = 30;
                break;
            case 70://尖刺
                delay = 1;
                break;
            //块
            case 71:
                delay = 2;
                break;
            case 72:
                delay = 5;
                break;
            case 73:
                delay = 2;
                break;
            case 74:
                delay = 3;
                break;
        }
        
        // Frames are re-resolved only when the kind changes after setScene.
        if(scene!=null) {
            //根据动作类型获取帧ID
            frameId = scene.typeIndex(kind);
            //根据帧ID和动作类型获取动作数据库的索引号
            frameIndex = scene.findActionIndex(frameId, animIndex);
            //根据动作数据库索引号，获取帧间隔和帧总数
            ticksPerFrame = scene.getDuration(frameId, frameIndex);
            frameTotal = scene.getFrameCount(frameId, frameIndex);
        }
    }
    //设置动画类型
    public void setAnimIndex(int animId) {
        //动画类型
        animIndex = animId;
        //播放动画计时器
        tick = -1;
        //当前精灵帧
        frame = 0;
        //根据精灵种类、动画ID获取动作索引
        frameIndex = scene.findActionIndex(frameId, animIndex);
        //根据动作类型获取相关信息
        ticksPerFrame = scene.getDuration(frameId, frameIndex);
        frameTotal = scene.getFrameCount(frameId, frameIndex);
    }
    //边界判断
    public int[] getBounds(){
        // Returns the same array each call, overwritten by the next one; null when the current
        // frame has zero width or height.
        bounds[0] = posX + scene.getPartX(frameId,frameIndex, frame);
        bounds[1] = posY + scene.getPartY(frameId,frameIndex, frame);
        bounds[2] = scene.getPartWidth(frameId,frameIndex, frame);
        bounds[3] = scene.getPartHeight(frameId,frameIndex, frame);
        if(bounds[2] == 0 || bounds[3] == 0) {
            return null;
        }
        return bounds;
    }
    //杀敌区域
    public int[] getHitBox(){
        // Shares one array across calls like getBounds, and is null when either size slot is zero.
        hitBox[0] = posX + scene.getPieceX(frameId,frameIndex, frame);
        hitBox[1] = -offsetY + scene.getPieceY(frameId,frameIndex, frame);
        hitBox[2] = scene.getPieceSrcX(frameId,frameIndex, frame);
        hitBox[3] = scene.getPieceSrcY(frameId,frameIndex, frame);
        if(hitBox[2] == 0 || hitBox[3] == 0) {
            return null;
        }
        return hitBox;
    }
    //获取动画帧宽度
    public int getWidth() {
        return scene.getPartWidth(frameId,frameIndex, frame);
    }
    //获取动画帧高度
    public int getHeight() {
        return scene.getPartHeight(frameId,frameIndex, frame);
    }
    //获取当前帧 X 偏移
    public int getOffsetX() {
        return scene.getPieceSrcX(frameId,frameIndex, frame);
    }
    //获取当前帧 y 偏移
    public int getOffsetY() {
        return scene.getPieceSrcY(frameId,frameIndex, frame);
    }
    //画精灵
    public void paint(Graphics g, int sx, int sy){
        // State 0 or below is inactive; state 4 is hidden while kind 0 waits to respawn.
        if(state <= 0 || state == 4) {
            return;
        }
        //无敌闪烁时隔帧不画
        if (kind == 0 && invincibleTimer % 2 == 0 && invincible){
            // Only kind 0 blinks; update lowers invincibleTimer by one per call, so the actor is
            // drawn on odd values only.
            return;
        }
        scene.paint(g, posX - sx, posY - sy - offsetY, frameId, frameIndex, frame);
        //显示宝石影子
        if (kind >= 20 && kind <30){
            // Type 82 is drawn on top of kinds 20 to 29, reusing their animIndex and frame.
            shadowFrameId = scene.typeIndex((short)82);
            shadowFrameIndex = scene.findActionIndex(shadowFrameId, animIndex);
            scene.paint(g, posX - sx, posY - sy - offsetY, shadowFrameId, shadowFrameIndex, frame);
        }
    }
    public void update() {
        if(state <= 0) {
            return;
        }
        //重生玩家元素处理
        if(invincibleTimer > 0) {
            // When the countdown reaches 0, kind 0 in state 4 comes back with 10 ticks of
            // invincibility and its kind-0 defaults restored; any other kind 0 loses
            // invincibility, and kind 5 reloads 100 so its timer keeps cycling.
            invincibleTimer--;
            if(invincibleTimer == 0) {
                if(kind == 0){
                    if (state == 4){
                        invincibleTimer = 10;
                        invincible = true;
                        timer = baseHeight;
                        weaponKind = 60;
                        frameCount = 4;
                        state = 1;
                        setAnimIndex(0);
                    }else invincible = false;
                }
                else if (kind == 5){
                    invincibleTimer = 100;
                }         
            }
        }
        //帧加载
        tick++;
        // ticksPerFrame must be nonzero; with 3, ticks 0-2 show frame 0 and ticks 3-5 frame 1.
        frame = tick / ticksPerFrame;
        
        // At the end of the sequence, kinds 60 to 79 in state 2 switch to animation 1, kinds 72
        // and 74 otherwise stop, and kinds from 80 up stop; every kind then restarts at frame 0.
        if (frame >= frameTotal){
            //宝石状态
            if (kind >= 60 && kind < 80) {
                if (state == 2){
                    state = 1;
                    setAnimIndex(1);
                }else if (kind == 74 || kind == 72){
                    state = 0;
                    setAnimIndex(0);
                }
            } else if (kind >= 80){
                state = 0;
                setAnimIndex(0);
            }//子弹
            else if (kind == 81){
                state = 0;
                setAnimIndex(0);
            }
            // Overrides the -1 left by setAnimIndex, so frame 0 of the new animation is what this
            // update shows.
            tick = 0;
            frame = 0;
            }
        }
    }
