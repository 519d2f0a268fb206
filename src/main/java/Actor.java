import javax.microedition.lcdui.Graphics;

/**
 * Animation state for one map object; frame timing and geometry come from library through
 * spriteIndex and actionIndex, so setLibrary must run before paint, update, setAnimIndex or the
 * bounds getters.
 */
public class Actor {
    //精灵库
    SpriteLibrary library = null;
    //精灵库中的精灵索引和动作索引
    private int spriteIndex, actionIndex;
    //用于杀敌判断的区域
    private int[] hitBox;
    //显示位置
    private int[] bounds;
    private int[] cache;
    //影子
    private int shadowSpriteIndex, shadowActionIndex;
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
    //X轴速度
    public byte speedX;
    //Y轴速度
    public byte speedY;
    //高度方向速度
    public byte speedZ;
    //伤害值
    public byte damage;
    //最大生命值
    public int maxHealth;
    //生命值
    public int health;
    //移动速度
    public short moveSpeed;
    //射出的子弹种类
    public short weaponKind;
    //跳跃上升中
    public byte rising;
    //射击间隔帧数
    public byte fireInterval;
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
    public int eventTimer;
    //无敌标识
    public boolean invincible;
    //创建角色
    public Actor(short kind) {
        // Runs before library is set, so setKind only fills the per-kind defaults here.
        setKind(kind);
        hitBox = new int[4];
        bounds = new int[4];
        invincible = false;
    }
    //资源释放
    public void release() {
        library = null;
        hitBox = null;
        bounds = null;
        cache = null;
    }
    //设置精灵库
    public void setLibrary(SpriteLibrary library) {
        this.library = library;
        //根据动作类型获取帧ID
        spriteIndex = library.typeIndex(kind);
        //根据帧ID和动作类型获取动作数据库的索引号
        actionIndex = library.findActionIndex(spriteIndex, animIndex);
        //根据动作数据库索引号，获取帧间隔和帧总数
        ticksPerFrame = library.getDuration(spriteIndex, actionIndex);
        frameTotal = library.getFrameCount(spriteIndex, actionIndex);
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
        moveSpeed = 0;
        health = -1;
        damage = 0;
        eventTimer = 0;//特殊事件计时器
        //角色信息
        switch(this.kind){
            case 0://碎石
                moveSpeed = 5;
                maxHealth = 14;
                health = maxHealth;
                weaponKind = 60;
                fireInterval = 4;
                break;
            //水果（1）
            case 1:
                moveSpeed = 1;
                health = 20;
                weaponKind = 70;
                fireInterval = 12;
                damage = 1;
                break;
            //肉（2）
            case 2:
                moveSpeed = 3;
                health = 30;
                weaponKind = 70;
                fireInterval = 12;
                damage = 1;
                // The low random bit shifted left gives 0 or 2.
                movementType = (byte)(Math.abs(GameCanvas.rand.nextInt()&1)<<1);
                break;
            //生命（3）
            case 3:
                moveSpeed = 2;
                health = 30;
                weaponKind = 70;
                fireInterval = 12;
                damage = 1;
                break;
            //雷（4）
            case 4:
                moveSpeed = 4;
                health = 50;
                weaponKind = 73;
                fireInterval = 10;
                damage = 2;
                movementType = (byte)(Math.abs(GameCanvas.rand.nextInt()&1)<<1);
                break;
            //宝石
            case 20:
                weaponKind = 61;
                fireInterval = 8;
                break;
            case 22:
                weaponKind = 63;
                fireInterval = 10;
                break;
            //肖特     
            case 30:
                damage = 1;
                break;
            //考拉
            case 31:
                damage = 1;
                break;
            
            //子弹
            case 40:
                health = 1;
                damage = 3;
                break;
            case 60://宝石收集
                damage = 10;
                break;
            case 61:
                damage = 20;
                break;
            case 63:
                damage = 30;
                break;
            case 70://尖刺
                damage = 1;
                break;
            //块
            case 71:
                damage = 2;
                break;
            case 72:
                damage = 5;
                break;
            case 73:
                damage = 2;
                break;
            case 74:
                damage = 3;
                break;
        }
        
        // Frames are re-resolved only when the kind changes after setLibrary.
        if(library!=null) {
            //根据动作类型获取帧ID
            spriteIndex = library.typeIndex(kind);
            //根据帧ID和动作类型获取动作数据库的索引号
            actionIndex = library.findActionIndex(spriteIndex, animIndex);
            //根据动作数据库索引号，获取帧间隔和帧总数
            ticksPerFrame = library.getDuration(spriteIndex, actionIndex);
            frameTotal = library.getFrameCount(spriteIndex, actionIndex);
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
        actionIndex = library.findActionIndex(spriteIndex, animIndex);
        //根据动作类型获取相关信息
        ticksPerFrame = library.getDuration(spriteIndex, actionIndex);
        frameTotal = library.getFrameCount(spriteIndex, actionIndex);
    }
    //边界判断
    public int[] getBounds(){
        // Returns the same array each call, overwritten by the next one; null when the current
        // frame has zero width or height.
        bounds[0] = posX + library.getBoxX(spriteIndex,actionIndex, frame);
        bounds[1] = posY + library.getBoxY(spriteIndex,actionIndex, frame);
        bounds[2] = library.getBoxWidth(spriteIndex,actionIndex, frame);
        bounds[3] = library.getBoxHeight(spriteIndex,actionIndex, frame);
        if(bounds[2] == 0 || bounds[3] == 0) {
            return null;
        }
        return bounds;
    }
    //杀敌区域
    public int[] getHitBox(){
        // Shares one array across calls like getBounds, and is null when either size slot is zero.
        hitBox[0] = posX + library.getHitX(spriteIndex,actionIndex, frame);
        hitBox[1] = -offsetY + library.getHitY(spriteIndex,actionIndex, frame);
        hitBox[2] = library.getHitWidth(spriteIndex,actionIndex, frame);
        hitBox[3] = library.getHitHeight(spriteIndex,actionIndex, frame);
        if(hitBox[2] == 0 || hitBox[3] == 0) {
            return null;
        }
        return hitBox;
    }
    //获取动画帧宽度
    public int getWidth() {
        return library.getBoxWidth(spriteIndex,actionIndex, frame);
    }
    //获取动画帧高度
    public int getHeight() {
        return library.getBoxHeight(spriteIndex,actionIndex, frame);
    }
    //获取当前帧 X 偏移
    public int getHitWidth() {
        return library.getHitWidth(spriteIndex,actionIndex, frame);
    }
    //获取当前帧 y 偏移
    public int getHitHeight() {
        return library.getHitHeight(spriteIndex,actionIndex, frame);
    }
    //画精灵
    public void paint(Graphics g, int sx, int sy){
        // State 0 or below is inactive; state 4 is hidden while kind 0 waits to respawn.
        if(state <= 0 || state == 4) {
            return;
        }
        //无敌闪烁时隔帧不画
        if (kind == 0 && eventTimer % 2 == 0 && invincible){
            // Only kind 0 blinks; update lowers eventTimer by one per call, so the actor is
            // drawn on odd values only.
            return;
        }
        library.paint(g, posX - sx, posY - sy - offsetY, spriteIndex, actionIndex, frame);
        //显示宝石影子
        if (kind >= 20 && kind <30){
            // Type 82 is drawn on top of kinds 20 to 29, reusing their animIndex and frame.
            shadowSpriteIndex = library.typeIndex((short)82);
            shadowActionIndex = library.findActionIndex(shadowSpriteIndex, animIndex);
            library.paint(g, posX - sx, posY - sy - offsetY, shadowSpriteIndex, shadowActionIndex, frame);
        }
    }
    public void update() {
        if(state <= 0) {
            return;
        }
        //重生玩家元素处理
        if(eventTimer > 0) {
            // When the countdown reaches 0, kind 0 in state 4 comes back with 10 ticks of
            // invincibility and its kind-0 defaults restored; any other kind 0 loses
            // invincibility, and kind 5 reloads 100 so its health keeps cycling.
            eventTimer--;
            if(eventTimer == 0) {
                if(kind == 0){
                    if (state == 4){
                        eventTimer = 10;
                        invincible = true;
                        health = maxHealth;
                        weaponKind = 60;
                        fireInterval = 4;
                        state = 1;
                        setAnimIndex(0);
                    }else invincible = false;
                }
                else if (kind == 5){
                    eventTimer = 100;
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
