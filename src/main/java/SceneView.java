/*
 * Runs one level of an auto-scrolling scene in which the player, enemies, pickups, shots and hit
 * effects all live in one actor array owned by the loaded SceneLoader: slots below actorCount hold
 * the level's actors, the next 20 hold effects and the 20 after those hold shots. Scene flow is a
 * small state machine: setting state requests a switch, changeState runs the entry step once and
 * copies the value to lastState, and tick, paint, handleKeys and handleKeyRelease all dispatch on
 * lastState. Each playing frame scrolls the camera, moves effects, shots, player and enemies, and
 * resolves hits. It then rebuilds and depth-sorts the visible list, which drawScene paints over a
 * background strip that loadLevel prerenders. Camera position, the firstSprite..lastSprite window
 * of nearby level actors, keyFlags and the tile shifts are shared by most methods, so loadLevel
 * must have succeeded before any update runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneView {

    /**
     * Returns a value in 0..|range|-1 by taking the remainder of a random int and dropping its
     * sign, so range 5 gives 0 to 4 and range -5 does the same. A range of 0 returns 0 rather than
     * dividing by zero, and range 1 always gives 0.
     */
    public int randomInt(int range) {
        if (range == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.rand.nextInt() % range);
    }
    
    /**
     * Sets an actor's state and picks the animation for it. State 0 frees the slot, because every
     * update, hit and draw loop skips actors whose state is not above 0. For actors other than the
     * player, states 1 and 2 select animations 1 and 2, and any other state keeps the current
     * animation.
     */
    public void setSpriteState(int spriteIndex, byte newState) {
        level.actors[spriteIndex].state = newState;
        // For the player only states 1, 3 and 4 change the animation. State 1 shows animation 4
        // while movementType is 3 (moving left) and 1 otherwise, which is why updatePlayer calls
        // this again whenever movementType changes in state 1.
        if (spriteIndex == level.playerIndex) {
            switch (newState) {
                case 1:
                    if (level.actors[spriteIndex].movementType == 3) {
                        level.actors[spriteIndex].setAnimIndex(4);
                        break;
                    } else {
                        level.actors[spriteIndex].setAnimIndex(1);
                        break;
                    }
                case 3:
                    level.actors[spriteIndex].setAnimIndex(3);
                    break;
                case 4:
                    // State 4 is the loss of a life: the energy meter refills, held keys are
                    // dropped and an effect marks where the player stood before being moved.
                    energy = 10;
                    keyFlags = 0;
                    spawnEffect(level.actors[level.playerIndex].posX, level.actors[level.playerIndex].posY, level.actors[level.playerIndex].offsetY);
                    // posX adds cameraX to the actor's screenX, while posY takes screenY as it is.
                    // offsetY is then rebuilt from the new posY and the old offsetY, so these
                    // three assignments must stay in this order.
                    level.actors[spriteIndex].posX = level.actors[spriteIndex].screenX + cameraX;
                    level.actors[spriteIndex].posY = level.actors[spriteIndex].screenY;
                    level.actors[spriteIndex].offsetY = level.actors[spriteIndex].posY - cameraY - level.actors[spriteIndex].offsetY;
                    level.actors[spriteIndex].setAnimIndex(0);
                    break;
            }
            return;
        }
        if (newState == 1) {
            level.actors[spriteIndex].setAnimIndex(1);
        } else if (newState == 2) {
            level.actors[spriteIndex].setAnimIndex(2);
        }
    }
    
    /**
     * Moves the player once per frame from keyFlags (bit 1 up, 2 right, 4 down, 8 left), then
     * applies the jump or fall, the scroll push, the crush test against the camera's left edge and
     * automatic fire. A missing actor array or a playerIndex of -1 means there is no player, and
     * nothing runs.
     */
    public void updatePlayer() {
        if (level.actors == null || level.playerIndex == -1) {
            return;
        }
        // In state 4 the player only drifts with the scroll; input, gravity, the crush test and
        // firing all wait.
        if (level.actors[level.playerIndex].state == 4) {
            level.actors[level.playerIndex].posX += scrollSpeed;
            return;
        }
        // halfW and halfH convert between the centre position (posX, posY) and the actor's edges.
        int halfW = level.actors[level.playerIndex].getWidth() >> 1;
        int halfH = level.actors[level.playerIndex].getHeight() >> 1;
        // With no direction key held the player goes back to movementType 1, and its animation is
        // refreshed if it is standing in state 1.
        if ((keyFlags & 0xf) == 0 && level.actors[level.playerIndex].movementType != 1) {
            level.actors[level.playerIndex].movementType = 1;
            if (level.actors[level.playerIndex].state == 1) {
                setSpriteState(level.playerIndex, level.actors[level.playerIndex].state);
            }
        }
        // Masking with 5 takes the up and down bits together, so up moves only when down is not
        // also held; the mask 10 below does the same for right and left.
        if ((keyFlags & 5) == 1) {
            if (level.actors[level.playerIndex].movementType != 0) {
                level.actors[level.playerIndex].movementType = 0;
                if (level.actors[level.playerIndex].state == 1) {
                    setSpriteState(level.playerIndex, level.actors[level.playerIndex].state);
                }
            }
            // Going up stops with the top edge at 0 (posY = halfH). Otherwise a solid tile in the
            // top row pushes the player down below that tile row: shiftY 4, halfH 8 and posY 30
            // give top 22, tile row 1, and posY (2 << 4) + 8 = 40. Platforms are checked only when
            // no tile was hit.
            if (level.actors[level.playerIndex].posY <= level.actors[level.playerIndex].moveSpeed + halfH) {
                level.actors[level.playerIndex].posY = halfH;
            } else {
                level.actors[level.playerIndex].posY -= level.actors[level.playerIndex].moveSpeed;
                if (tileCollision(level.actors[level.playerIndex].getBounds(), 0) > 0) {
                    level.actors[level.playerIndex].posY = ((level.actors[level.playerIndex].posY - halfH >> shiftY) + 1 << shiftY) + halfH;
                } else {
                    collidePlatforms(level.playerIndex, 0);
                }
            }
        }
        if ((keyFlags & 10) == 2) {
            if (level.actors[level.playerIndex].movementType != 1) {
                level.actors[level.playerIndex].movementType = 1;
                if (level.actors[level.playerIndex].state == 1) {
                    setSpriteState(level.playerIndex, level.actors[level.playerIndex].state);
                }
            }
            // Moving right is clamped so the right edge stays on screen: posX - cameraX + halfW
            // may not exceed SCREEN_WIDTH.
            level.actors[level.playerIndex].posX += level.actors[level.playerIndex].moveSpeed;
            if ((level.actors[level.playerIndex].posX - cameraX) + halfW > GameConstants.SCREEN_WIDTH) {
                level.actors[level.playerIndex].posX = (GameConstants.SCREEN_WIDTH - halfW) + cameraX;
            }
            collidePlatforms(level.playerIndex, 1);
        }
        if ((keyFlags & 5) == 4) {
            if (level.actors[level.playerIndex].movementType != 2) {
                level.actors[level.playerIndex].movementType = 2;
                if (level.actors[level.playerIndex].state == 1) {
                    setSpriteState(level.playerIndex, level.actors[level.playerIndex].state);
                }
            }
            // Going down stops with the bottom edge at sceneHeight. A solid tile in the bottom row
            // lifts the player so its bottom sits on that tile's top: shiftY 4, halfH 8 and posY
            // 50 give bottom 58, tile row 3 starting at 48, and posY 40.
            if (level.actors[level.playerIndex].posY >= (level.sceneHeight - level.actors[level.playerIndex].moveSpeed) - halfH) {
                level.actors[level.playerIndex].posY = level.sceneHeight - halfH;
            } else {
                level.actors[level.playerIndex].posY += level.actors[level.playerIndex].moveSpeed;
                if (tileCollision(level.actors[level.playerIndex].getBounds(), 2) > 0) {
                    level.actors[level.playerIndex].posY = (level.actors[level.playerIndex].posY + halfH >> shiftY << shiftY) - halfH;
                } else {
                    collidePlatforms(level.playerIndex, 2);
                }
            }
        }
        // Left moves only when right is not held. movementType 3, and with it the left-facing
        // animation in state 1, is set only when the step leaves the player on screen; a clamped
        // step falls back to movementType 1.
        if ((keyFlags & 10) == 8) {
            level.actors[level.playerIndex].posX -= level.actors[level.playerIndex].moveSpeed;
            // The clamp to the left edge applies only when this step alone carried the left edge
            // past it. A player whose edge was already off screen before the step (below
            // -moveSpeed after it) is left there for the crush check below.
            if ((level.actors[level.playerIndex].posX - cameraX) - halfW >= 0 || (level.actors[level.playerIndex].posX - cameraX) - halfW < -level.actors[level.playerIndex].moveSpeed) {
                if (level.actors[level.playerIndex].movementType != 3) {
                    level.actors[level.playerIndex].movementType = 3;
                    if (level.actors[level.playerIndex].state == 1) {
                        setSpriteState(level.playerIndex, level.actors[level.playerIndex].state);
                    }
                }
            } else {
                level.actors[level.playerIndex].posX = cameraX + halfW;
                if (level.actors[level.playerIndex].movementType == 3) {
                    level.actors[level.playerIndex].movementType = 1;
                    if (level.actors[level.playerIndex].state == 1) {
                        setSpriteState(level.playerIndex, level.actors[level.playerIndex].state);
                    }
                }
            }
        }
        // During a jump, speedZ is vertical speed and offsetY is height above ground. Starting
        // from 15 and losing 4 a frame, offsetY goes 15, 26, 33, 36, 35, 30, 21, 8 and clamps to 0
        // on the ninth frame, returning the player to state 1. Rising tests platform side 5 (head
        // bump); falling tests side 4 (landing).
        if (level.actors[level.playerIndex].state == 3) {
            level.actors[level.playerIndex].offsetY += level.actors[level.playerIndex].speedZ;
            if (level.actors[level.playerIndex].speedZ > 0) {
                level.actors[level.playerIndex].rising = 1;
                collidePlatforms(level.playerIndex, 5);
            } else {
                level.actors[level.playerIndex].rising = 0;
                collidePlatforms(level.playerIndex, 4);
            }
            level.actors[level.playerIndex].speedZ -= 4;
            if (level.actors[level.playerIndex].offsetY <= 0) {
                level.actors[level.playerIndex].offsetY = 0;
                level.actors[level.playerIndex].speedZ = 0;
                setSpriteState(level.playerIndex, (byte) 1);
            }
        } else if (level.actors[level.playerIndex].state != 4 && level.actors[level.playerIndex].offsetY > 0) {
            level.actors[level.playerIndex].speedZ -= 4;
            level.actors[level.playerIndex].offsetY += level.actors[level.playerIndex].speedZ;
            collidePlatforms(level.playerIndex, 4);
            if (level.actors[level.playerIndex].offsetY <= 0) {
                level.actors[level.playerIndex].offsetY = 0;
                level.actors[level.playerIndex].speedZ = 0;
                setSpriteState(level.playerIndex, (byte) 1);
            }
        }
        // Every frame the player is carried with the scroll, so standing still keeps its screen
        // position. Pushing into a platform from the left then holds it back and can leave it
        // behind cameraX.
        level.actors[level.playerIndex].posX += scrollSpeed;
        collidePlatforms(level.playerIndex, 1);
        // A left edge behind the camera costs the whole life at once: health goes to 0, a spare
        // life is used with eventTimer 10 and state 4, and with no lives left eventTimer -1 and
        // scene state 43 start the dying sequence.
        if (level.actors[level.playerIndex].posX - halfW < cameraX) {
            level.actors[level.playerIndex].health = 0;
            if (lives > 0) {
                lives--;
                level.actors[level.playerIndex].eventTimer = 10;
                setSpriteState(level.playerIndex, (byte) 4);
            } else {
                level.actors[level.playerIndex].eventTimer = -1;
                setSpriteState(level.playerIndex, (byte) 4);
                state = 43;
            }
        }
        if (fireMode > 0) {
            // Fires every fireInterval frames, so fireInterval must not be 0. Weapon 63 adds four kind
            // 61 shots with speedY -2, -1, 1, 2 and speedX 12 minus |speedY|, that is 10 or 11. A
            // fireMode of 2 fires one volley and then switches off.
            if (GameCanvas.frameCounter % level.actors[level.playerIndex].fireInterval == 0) {
                // The main shot leaves 19 px ahead of the player and 18 higher, moving right at
                // the weapon kind's shotSpeed with no vertical speed.
                spawnSprite(level.actors[level.playerIndex].posX + 19, level.actors[level.playerIndex].posY, level.actors[level.playerIndex].offsetY + 18, level.actors[level.playerIndex].weaponKind, shotSpeed(level.actors[level.playerIndex].weaponKind), (byte) 0, (byte) 0);
                if (level.actors[level.playerIndex].weaponKind == 63) {
                    for (int i = -2; i < 3; i++) {
                        if (i != 0) {
                            spawnSprite(level.actors[level.playerIndex].posX + 19, level.actors[level.playerIndex].posY, level.actors[level.playerIndex].offsetY + 18, (short) 61, (byte) (shotSpeed(level.actors[level.playerIndex].weaponKind) - Math.abs(i)), (byte) i, (byte) 0);
                        }
                    }
                }
                if (fireMode == 2) {
                    fireMode = 0;
                }
            }
        }
    }
    
    /**
     * Moves the camera once per frame. With a player, the camera scrolls right by scrollSpeed and
     * runs the level's label commands as the right screen edge reaches each label offset. With no
     * player, the direction keys pan it instead, clamped to the scene.
     */
    public void scrollCamera() {
        if (level.actors != null && level.playerIndex != -1) {
            // Labels are consumed in order, at most one per frame, and commandIndex -1 means the
            // list is used up.
            if (commandIndex >= 0 && cameraX + GameConstants.SCREEN_WIDTH >= level.labelOffsets[commandIndex]) {
                switch (level.labelIds[commandIndex]) {
                    case 100:
                        scrollSpeed = level.labelValues[commandIndex];
                        break;
                    // Command 101 moves the camera, the player, the window actors and every active
                    // effect and shot slot back by one background width, for example 20 tiles of
                    // 16 px gives 320 px. drawScene draws the background at cameraX modulo that
                    // width, so the picture on screen is unchanged.
                    case 101:
                        cameraX -= level.layerWidths[0] << shiftX;
                        level.actors[level.playerIndex].posX -= level.layerWidths[0] << shiftX;
                        for (int i = firstSprite; i <= lastSprite; i++) {
                            level.actors[i].posX -= level.layerWidths[0] << shiftX;
                        }
                        for (int i = level.actorCount; i < level.actorCount + 20 + 20; i++) {
                            if (level.actors[i].state > 0) {
                                level.actors[i].posX -= level.layerWidths[0] << shiftX;
                            }
                        }
                        break;
                    case 102:
                        // A levelEndTimer of 0 ends the level at the bottom of updatePlaying on this
                        // same frame.
                        levelEndTimer = 0;
                        break;
                }
                // Command 101 does not advance commandIndex, so it fires again each time the
                // screen edge reaches the same offset and the stretch before it repeats.
                if (level.labelIds[commandIndex] != 101) {
                    commandIndex++;
                    if (commandIndex == level.labelCount) {
                        commandIndex = -1;
                    }
                }
            }
            cameraX += scrollSpeed;
            // cameraBounds holds {x, y, width, height} of the view; only x follows the scroll
            // here.
            cameraBounds[0] = cameraX;
            return;
        }
        // Without a player each held direction bit pans the camera by scrollSpeed, stopping at the
        // scene edges through Math.max and Math.min.
        if ((keyFlags & 1) == 1 && cameraY > 0) {
            cameraY = Math.max(0, cameraY - scrollSpeed);
        }
        if ((keyFlags & 2) == 2 && cameraX < level.sceneWidth - GameConstants.SCREEN_WIDTH) {
            cameraX = Math.min(level.sceneWidth - GameConstants.SCREEN_WIDTH, cameraX + scrollSpeed);
        }
        if ((keyFlags & 4) == 4 && cameraY < level.sceneHeight - GameConstants.SCREEN_HEIGHT) {
            cameraY = Math.min(level.sceneHeight - GameConstants.SCREEN_HEIGHT, cameraY + scrollSpeed);
        }
        if ((keyFlags & 8) == 8 && cameraX > 0) {
            cameraX = Math.max(0, cameraX - scrollSpeed);
        }
    }
    
    /**
     * Moves each active level actor in the firstSprite..lastSprite window except the player, with
     * the pattern chosen by kind: 1 walks left, 2 bounces up and down, 3 tracks the player's row
     * and shoots, 4 fires straight shots. Other kinds are not moved here.
     */
    public void updateEnemies() {
        for (int i = firstSprite; i <= lastSprite; i++) {
            if (i != level.playerIndex && level.actors[i].state > 0) {
                switch (level.actors[i].kind) {
                    case 1:
                        level.actors[i].posX -= level.actors[i].moveSpeed;
                        collidePlatforms(i, 3);
                        break;
                    case 2:
                        // Kind 2 uses movementType as its direction, 0 up and 2 down. A solid tile
                        // snaps it flush against that tile, as for the player, and reverses it.
                        // The break leaves only the switch, so the sinking step below still runs.
                        if (level.actors[i].movementType == 0) {
                            level.actors[i].posY -= level.actors[i].moveSpeed;
                            collidePlatforms(i, 0);
                            if (tileCollision(level.actors[i].getBounds(), 0) > 0) {
                                int halfH = level.actors[i].getHeight() >> 1;
                                level.actors[i].posY = ((level.actors[i].posY - halfH >> shiftY) + 1 << shiftY) + halfH;
                                level.actors[i].movementType = 2;
                                break;
                            }
                        } else if (level.actors[i].movementType == 2) {
                            level.actors[i].posY += level.actors[i].moveSpeed;
                            collidePlatforms(i, 2);
                            if (tileCollision(level.actors[i].getBounds(), 2) > 0) {
                                int halfH = level.actors[i].getHeight() >> 1;
                                level.actors[i].posY = (level.actors[i].posY + halfH >> shiftY << shiftY) - halfH;
                                level.actors[i].movementType = 0;
                                break;
                            }
                        }
                        break;
                    case 3:
                        // Kind 3 follows the player's posY by at most moveSpeed a frame, without
                        // overshooting.
                        if (level.actors[i].posY > level.actors[level.playerIndex].posY) {
                            level.actors[i].posY = Math.max(level.actors[i].posY - level.actors[i].moveSpeed, level.actors[level.playerIndex].posY);
                            collidePlatforms(i, 0);
                        } else if (level.actors[i].posY < level.actors[level.playerIndex].posY) {
                            level.actors[i].posY = Math.min(level.actors[i].posY + level.actors[i].moveSpeed, level.actors[level.playerIndex].posY);
                            collidePlatforms(i, 2);
                        }
                        // randomInt(i % 20) is always 0 when i % 20 is 0 or 1, so those slots fire
                        // whenever eventTimer is 0. Other slots fire with chance 1 in i % 20.
                        if (level.actors[i].eventTimer == 0 && randomInt(i % 20) == 0) {
                            // The shot's speedZ is -(offsetY >> 3), so it sinks from the shooter's
                            // height: offsetY 40 gives -5. Setting eventTimer to 10 blocks
                            // the next shot until it reads 0 again.
                            spawnSprite(level.actors[i].posX - 10, level.actors[i].posY, level.actors[i].offsetY - 10, level.actors[i].weaponKind, (byte) (-shotSpeed(level.actors[i].weaponKind)), (byte) 0, (byte) (-(level.actors[i].offsetY >> 3)));
                            level.actors[i].eventTimer = 10;
                            break;
                        }
                        break;
                    case 4:
                        fireShot(i);
                        break;
                }
                // Kinds 1, 2 and 4 sink 4 px per frame until offsetY reaches 0, and while still
                // above the ground they can land on a platform.
                if ((level.actors[i].kind == 1 || level.actors[i].kind == 2 || level.actors[i].kind == 4) && level.actors[i].offsetY > 0) {
                    level.actors[i].offsetY -= 4;
                    if (level.actors[i].offsetY <= 0) {
                        level.actors[i].offsetY = 0;
                    } else {
                        collidePlatforms(i, 4);
                    }
                }
            }
        }
    }
    
    // Keeps an actor out of the platforms (kinds 50-59) when coming from the given side.
    public void collidePlatforms(int spriteIndex, int side) {
        // Platform checks run only when level.typeMask holds 4, set when platforms 50-59 are in the
        // scene. The bounds test comes first and the hitbox test decides.
        if ((level.typeMask & 4) == 0) {
            return;
        }
        // Every platform in the window that overlaps the actor moves it out again; several
        // overlaps apply their moves one after another in index order, so the last one wins on
        // each axis.
        for (int i = firstSprite; i <= lastSprite; i++) {
            if (level.actors[i].kind >= 50 && level.actors[i].kind < 60 && rectsOverlap(level.actors[spriteIndex].getBounds(), level.actors[i].getBounds()) > 0
                    && rectsOverlap(level.actors[spriteIndex].getHitBox(), level.actors[i].getHitBox()) > 0) {
                // Sides name the direction of travel. Side 0 (up) leaves the actor just below the
                // platform, 1 (right) just left of it, 2 (down) just above it, 3 (left) just right
                // of it. Centres end up half the summed sizes apart: a platform at posY 100 with
                // height 32 and an actor of height 16 give posY 124 for side 0. Side 4 lands on
                // top; side 5 bounces off the underside by reversing speedZ.
                switch (side) {
                    case 0:
                        level.actors[spriteIndex].posY = level.actors[i].posY + (level.actors[i].getHeight() + level.actors[spriteIndex].getHeight() >> 1);
                        // A kind 2 actor hitting a platform from below turns to move down, as it
                        // does against a tile in updateEnemies.
                        if (level.actors[spriteIndex].kind == 2) {
                            level.actors[spriteIndex].movementType = 2;
                        }
                        break;
                    case 1:
                        // For side 1, a platform at posX 200 and width 32 with an actor of width
                        // 16 puts the actor at 200 - 24 = 176.
                        level.actors[spriteIndex].posX = level.actors[i].posX - (level.actors[i].getWidth() + level.actors[spriteIndex].getWidth() >> 1);
                        break;
                    case 2:
                        level.actors[spriteIndex].posY = level.actors[i].posY - (level.actors[i].getHeight() + level.actors[spriteIndex].getHeight() >> 1);
                        if (level.actors[spriteIndex].kind == 2) {
                            level.actors[spriteIndex].movementType = 0;
                        }
                        break;
                    case 3:
                        level.actors[spriteIndex].posX = level.actors[i].posX + (level.actors[i].getWidth() + level.actors[spriteIndex].getWidth() >> 1);
                        break;
                    case 4:
                        // Landing sets the actor's height to the platform's top (its offsetY plus
                        // its hit height) and ends any fall or jump, switching to state 1 unless
                        // the actor is already there.
                        level.actors[spriteIndex].offsetY = level.actors[i].offsetY + level.actors[i].getHitHeight();
                        level.actors[spriteIndex].speedZ = 0;
                        if (level.actors[spriteIndex].state != 1) {
                            setSpriteState(spriteIndex, (byte) 1);
                        }
                        break;
                    case 5:
                        // A head bump puts the actor's top at the platform's underside and sends
                        // it back down with the same speed, cast back to byte, and clears rising.
                        level.actors[spriteIndex].offsetY = level.actors[i].offsetY - level.actors[spriteIndex].getHitHeight();
                        level.actors[spriteIndex].speedZ = (byte) -level.actors[spriteIndex].speedZ;
                        level.actors[spriteIndex].rising = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Advances the 20 effect slots that follow the level's actors.
     */
    public void updateEffects() {
        for (int i = level.actorCount; i < level.actorCount + 20; i++) {
            // Effects drift with the scroll only while levelEndTimer is counting. update runs on free
            // slots too.
            if (levelEndTimer >= 0) {
                level.actors[i].posX += scrollSpeed;
            }
            level.actors[i].update();
        }
    }
    
    /**
     * Moves each active shot by its three speeds after its own update. A shot is removed without
     * an effect once its drawn position (posY - offsetY) leaves the screen on any side, and with
     * an effect when it meets a solid tile or the ground.
     */
    public void updateProjectiles() {
        for (int i = level.actorCount + 20; i < level.actorCount + 20 + 20; i++) {
            if (level.actors[i].state > 0) {
                level.actors[i].update();
                level.actors[i].posX += level.actors[i].speedX;
                level.actors[i].posY += level.actors[i].speedY;
                level.actors[i].offsetY += level.actors[i].speedZ;
                // The tests are strict, so a shot exactly on a screen edge stays; with cameraX
                // 300, a shot at posX 290 is freed.
                if (level.actors[i].posX - cameraX < 0 || level.actors[i].posX - cameraX > GameConstants.SCREEN_WIDTH || level.actors[i].posY - level.actors[i].offsetY - cameraY < 0 || level.actors[i].posY - level.actors[i].offsetY - cameraY > GameConstants.SCREEN_HEIGHT) {
                    setSpriteState(i, (byte) 0);
                } else {
                    boolean hit = false;
                    // Only the edge facing the direction of travel is tested on each axis. A shot
                    // falling to the ground (speedZ < 0, offsetY <= 0) also ends.
                    if (level.actors[i].speedX > 0) {
                        if (tileCollision(level.actors[i].getBounds(), 1) > 0) {
                            hit = true;
                        }
                    } else if (level.actors[i].speedX < 0 && tileCollision(level.actors[i].getBounds(), 3) > 0) {
                        hit = true;
                    }
                    if (level.actors[i].speedY > 0) {
                        if (tileCollision(level.actors[i].getBounds(), 2) > 0) {
                            hit = true;
                        }
                    } else if (level.actors[i].speedY < 0 && tileCollision(level.actors[i].getBounds(), 0) > 0) {
                        hit = true;
                    }
                    if (level.actors[i].speedZ < 0 && level.actors[i].offsetY <= 0) {
                        level.actors[i].offsetY = 0;
                        hit = true;
                    }
                    if (hit) {
                        setSpriteState(i, (byte) 0);
                        // The effect uses the shot's last position, one unit further down in posY.
                        spawnEffect(level.actors[i].posX, level.actors[i].posY + 1, level.actors[i].offsetY);
                    }
                }
            }
        }
    }
    
    /**
     * Resolves contacts for one frame in three passes: enemy shots against the player, each window
     * actor against the player, and each player shot against each window actor. Every overlap test
     * checks the outer bounds first and the hit boxes second. During play, update runs on the
     * player and the window actors only here.
     */
    public void checkHits() {
        level.actors[level.playerIndex].update();
        for (int i = level.actorCount + 20; i < level.actorCount + 20 + 20; i++) {
            // Enemy shots are kinds 70 to 79. They hurt only while the player is below state 4 and
            // not invincible; unlike body contact, a shot that leaves health above 0 sets no
            // invincibility.
            if (level.actors[i].state > 0 && level.actors[i].kind < 80 && level.actors[i].kind >= 70 && level.actors[level.playerIndex].state < 4 && rectsOverlap(level.actors[level.playerIndex].getBounds(), level.actors[i].getBounds()) > 0 && rectsOverlap(level.actors[level.playerIndex].getHitBox(), level.actors[i].getHitBox()) > 0) {
                if (level.actors[level.playerIndex].state < 4 && !level.actors[level.playerIndex].invincible) {
                    level.actors[level.playerIndex].health -= level.actors[i].damage;
                    if (level.actors[level.playerIndex].health <= 0) {
                        if (lives > 0) {
                            lives--;
                            level.actors[level.playerIndex].eventTimer = 10;
                            setSpriteState(level.playerIndex, (byte) 4);
                        } else {
                            level.actors[level.playerIndex].eventTimer = -1;
                            setSpriteState(level.playerIndex, (byte) 4);
                            state = 43;
                        }
                    }
                }
                // Kinds 72 and 74 are not removed on a hit and show their effect on the player
                // instead, so they can hurt again on later frames while they overlap.
                if (level.actors[i].kind == 72 || level.actors[i].kind == 74) {
                    spawnEffect(level.actors[level.playerIndex].posX, level.actors[level.playerIndex].posY + 1, level.actors[level.playerIndex].offsetY);
                } else {
                    spawnEffect(level.actors[i].posX, level.actors[i].posY + 1, level.actors[i].offsetY);
                    setSpriteState(i, (byte) 0);
                }
            }
        }
        // Each window actor is updated and then tested for body contact with the player; the
        // player's own index is skipped.
        for (int i = firstSprite; i <= lastSprite; i++) {
            if (i != level.playerIndex) {
                level.actors[i].update();
                if (level.actors[i].state > 0 && level.actors[level.playerIndex].state > 0 && rectsOverlap(level.actors[level.playerIndex].getBounds(), level.actors[i].getBounds()) > 0 && rectsOverlap(level.actors[level.playerIndex].getHitBox(), level.actors[i].getHitBox()) > 0) {
                    switch (level.actors[i].kind) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 40:
                            // Kinds 5 and 6 survive contact; the rest of this group are destroyed
                            // by it. Contact damage is skipped while levelEndTimer is counting.
                            if (level.actors[i].kind < 5 || level.actors[i].kind > 6) {
                                setSpriteState(i, (byte) 0);
                                spawnEffect(level.actors[i].posX, level.actors[i].posY + 1, level.actors[i].offsetY);
                            }
                            if (levelEndTimer < 0 && level.actors[level.playerIndex].state < 4 && !level.actors[level.playerIndex].invincible) {
                                level.actors[level.playerIndex].health -= level.actors[i].damage;
                                if (level.actors[level.playerIndex].health <= 0) {
                                    if (lives > 0) {
                                        lives--;
                                        level.actors[level.playerIndex].eventTimer = 10;
                                        setSpriteState(level.playerIndex, (byte) 4);
                                    } else {
                                        level.actors[level.playerIndex].eventTimer = -1;
                                        setSpriteState(level.playerIndex, (byte) 4);
                                        state = 43;
                                    }
                                } else {
                                    // A hit the player survives sets eventTimer 10 and invincible,
                                    // which blocks contact and shot damage until invincible is
                                    // cleared again.
                                    level.actors[level.playerIndex].eventTimer = 10;
                                    level.actors[level.playerIndex].invincible = true;
                                    break;
                                }
                            }
                            break;
                        case 20:
                        case 22:
                            // Kinds 20 and 22 hand over their weaponKind and fireInterval,
                            // changing what automatic fire spawns and how often.
                            level.actors[level.playerIndex].weaponKind = level.actors[i].weaponKind;
                            level.actors[level.playerIndex].fireInterval = level.actors[i].fireInterval;
                            setSpriteState(i, (byte) 0);
                            break;
                        case 23:
                            // Each kind 23 pickup adds one life; nothing here caps lives.
                            lives++;
                            setSpriteState(i, (byte) 0);
                            break;
                        case 24:
                            // Heals half of maxHealth, capped at maxHealth. Example: maxHealth
                            // 14 and health 5 give min(12, 14) = 12.
                            level.actors[level.playerIndex].health = Math.min(level.actors[level.playerIndex].health + (level.actors[level.playerIndex].maxHealth >> 1), level.actors[level.playerIndex].maxHealth);
                            setSpriteState(i, (byte) 0);
                            break;
                        case 30:
                        case 31:
                            // Kinds 30 and 31 hurt on contact but are not removed, and they ignore
                            // levelEndTimer.
                            if (level.actors[level.playerIndex].state < 4 && !level.actors[level.playerIndex].invincible) {
                                level.actors[level.playerIndex].health -= level.actors[i].damage;
                                if (level.actors[level.playerIndex].health <= 0) {
                                    if (lives > 0) {
                                        lives--;
                                        level.actors[level.playerIndex].eventTimer = 10;
                                        setSpriteState(level.playerIndex, (byte) 4);
                                    } else {
                                        level.actors[level.playerIndex].eventTimer = -1;
                                        setSpriteState(level.playerIndex, (byte) 4);
                                        state = 43;
                                    }
                                } else {
                                    level.actors[level.playerIndex].eventTimer = 10;
                                    level.actors[level.playerIndex].invincible = true;
                                    break;
                                }
                            }
                            break;
                    }
                }
                for (int j = level.actorCount + 20; j < level.actorCount + 20 + 20; j++) {
                    // Player shots (kinds below 70) hit window actors outside kinds 20-39, and
                    // only while levelEndTimer is idle. An actor whose health is already 0 or less
                    // takes no damage but still absorbs the shot.
                    if (level.actors[j].state > 0 && level.actors[j].kind < 70 && level.actors[i].state > 0 && ((level.actors[i].kind < 20 || level.actors[i].kind > 39) && levelEndTimer < 0 && rectsOverlap(level.actors[j].getBounds(), level.actors[i].getBounds()) > 0 && rectsOverlap(level.actors[j].getHitBox(), level.actors[i].getHitBox()) > 0)) {
                        if (level.actors[i].health > 0) {
                            level.actors[i].health -= level.actors[j].damage;
                            if (level.actors[i].health <= 0) {
                                // A kind 5 or 6 actor is not removed when its health runs out.
                                // Instead, levelEndTimer 50 starts the countdown that
                                // updatePlaying turns into the next level, and the levelEndTimer <
                                // 0 test above stops later shots from hitting anything.
                                if (level.actors[i].kind == 5 || level.actors[i].kind == 6) {
                                    levelEndTimer = 50;
                                } else {
                                    setSpriteState(i, (byte) 0);
                                    // While energy is below 10, every third kill adds one energy
                                    // point and resets the counter, so 30 kills refill an empty
                                    // meter.
                                    if (energy < 10) {
                                        bonusCounter++;
                                        if (bonusCounter == 3) {
                                            bonusCounter = 0;
                                            energy++;
                                        }
                                    }
                                }
                            }
                        }
                        spawnEffect(level.actors[j].posX, level.actors[j].posY + 1, level.actors[j].offsetY);
                        // Kind 61 shots pass through ordinary actors and keep flying. They stop
                        // only on platforms (kinds 50-59) and on kinds 5 and 6, while every other
                        // player shot is used up on its first hit.
                        if (level.actors[j].kind != 61 || (level.actors[i].kind >= 50 && level.actors[i].kind < 60) || level.actors[i].kind == 5 || level.actors[i].kind == 6) {
                            setSpriteState(j, (byte) 0);
                        }
                    }
                }
            }
        }
    }
    
    public void fireShot(int spriteIndex) {
        // Fires one shot 24 px to the actor's left when it is not rising and eventTimer is 0,
        // then sets eventTimer to 10.
        if (level.actors[spriteIndex].rising == 0 && level.actors[spriteIndex].eventTimer == 0) {
            // The shot flies left at the weapon's shotSpeed, for example -8 for kind 70, 11 higher
            // than the actor.
            spawnSprite(level.actors[spriteIndex].posX - 24, level.actors[spriteIndex].posY, level.actors[spriteIndex].offsetY + 11, level.actors[spriteIndex].weaponKind, (byte) (-shotSpeed(level.actors[spriteIndex].weaponKind)), (byte) 0, (byte) 0);
            level.actors[spriteIndex].eventTimer = 10;
        }
    }
    
    /**
     * Drives the actor at spriteIndex through an attack cycle keyed on its eventTimer. It first
     * enters until pinned near the right edge, then rides along with the scroll. Above half health
     * it alternates aimed streams and fans; at half health or less it mixes rising, falling and
     * placed shots.
     */
    public void updateBoss(int spriteIndex) {
        // With eventTimer 0 the actor moves by moveSpeed until its screen x is at most 146
        // (30 px from the right edge). It is then pinned there, and eventTimer 100 starts the
        // attack pattern.
        if (level.actors[spriteIndex].eventTimer == 0) {
            level.actors[spriteIndex].posX += level.actors[spriteIndex].moveSpeed;
            if (GameConstants.SCREEN_WIDTH - (level.actors[spriteIndex].posX - cameraX) >= 30) {
                level.actors[spriteIndex].posX = cameraX + 146;
                level.actors[spriteIndex].eventTimer = 100;
                return;
            }
            return;
        }
        // After entry the actor moves at scrollSpeed with the camera, keeping a fixed screen
        // position.
        level.actors[spriteIndex].posX += scrollSpeed;
        // While levelEndTimer is 10 or more, explosions appear every 5 frames within two tiles of the
        // centre and up to 48 px higher. At 10 the actor is removed.
        if (levelEndTimer >= 10) {
            if (levelEndTimer % 5 == 0) {
                // Each explosion offset is a whole number of tiles from -2 to 2 on each axis, and
                // the added height is 0, 16, 32 or 48.
                spawnEffect(level.actors[spriteIndex].posX + ((randomInt(5) - 2) << shiftX), level.actors[spriteIndex].posY + ((randomInt(5) - 2) << shiftY), level.actors[spriteIndex].offsetY + (randomInt(4) << 4));
            }
            if (levelEndTimer == 10) {
                setSpriteState(spriteIndex, (byte) 0);
            }
        }
        // A levelEndTimer of 0 or more stops all attacks.
        if (levelEndTimer >= 0) {
            return;
        }
        // Above half health, kind 73 shots fire on even eventTimer values with speedY
        // stepping by one: 90 to 78 gives 6 to 0, 72 to 60 gives -6 to 0, 40 to 28 gives 0 to 6,
        // and 22 to 10 gives 0 to -6. Other multiples of 50 fire a nine-shot fan with speedY -4..4
        // and speedX |speedY| - 2.
        if (level.actors[spriteIndex].health > (level.actors[spriteIndex].maxHealth >> 1)) {
            if (level.actors[spriteIndex].eventTimer <= 90 && level.actors[spriteIndex].eventTimer >= 78) {
                if ((level.actors[spriteIndex].eventTimer & 1) == 0) {
                    spawnSprite(level.actors[spriteIndex].posX - 21, level.actors[spriteIndex].posY, level.actors[spriteIndex].offsetY + 22, (short) 73, (byte) 0, (byte) ((level.actors[spriteIndex].eventTimer - 78) >> 1), (byte) 0);
                    return;
                }
                return;
            } else if (level.actors[spriteIndex].eventTimer <= 72 && level.actors[spriteIndex].eventTimer >= 60) {
                if ((level.actors[spriteIndex].eventTimer & 1) == 0) {
                    spawnSprite(level.actors[spriteIndex].posX - 21, level.actors[spriteIndex].posY, level.actors[spriteIndex].offsetY + 22, (short) 73, (byte) 0, (byte) ((60 - level.actors[spriteIndex].eventTimer) >> 1), (byte) 0);
                    return;
                }
                return;
            } else if (level.actors[spriteIndex].eventTimer % 50 == 0) {
                for (byte i = -4; i < 5; i++) {
                    spawnSprite(level.actors[spriteIndex].posX - 21, level.actors[spriteIndex].posY, level.actors[spriteIndex].offsetY + 22, (short) 73, (byte) (Math.abs(i) - 2), i, (byte) 0);
                }
                return;
            } else if (level.actors[spriteIndex].eventTimer <= 40 && level.actors[spriteIndex].eventTimer >= 28) {
                if ((level.actors[spriteIndex].eventTimer & 1) == 0) {
                    spawnSprite(level.actors[spriteIndex].posX - 21, level.actors[spriteIndex].posY, level.actors[spriteIndex].offsetY + 22, (short) 73, (byte) 0, (byte) ((40 - level.actors[spriteIndex].eventTimer) >> 1), (byte) 0);
                    return;
                }
                return;
            } else if (level.actors[spriteIndex].eventTimer <= 22 && level.actors[spriteIndex].eventTimer >= 10) {
                if ((level.actors[spriteIndex].eventTimer & 1) == 0) {
                    spawnSprite(level.actors[spriteIndex].posX - 21, level.actors[spriteIndex].posY, level.actors[spriteIndex].offsetY + 22, (short) 73, (byte) 0, (byte) ((level.actors[spriteIndex].eventTimer - 22) >> 1), (byte) 0);
                    return;
                }
                return;
            } else {
                return;
            }
        }
        // At half health or less, while eventTimer is 75 or more, every fifth value launches two
        // kind 71 shots with speedZ 12. One starts 16 px further down at height 56, the other 40
        // px behind and 16 px higher at height 48. Their speedX equals scrollSpeed, so they keep
        // their place on screen.
        if (level.actors[spriteIndex].eventTimer >= 75 && level.actors[spriteIndex].eventTimer % 5 == 0) {
            spawnSprite(level.actors[spriteIndex].posX + scrollSpeed, level.actors[spriteIndex].posY + 16, 56, (short) 71, (byte) scrollSpeed, (byte) 0, (byte) 12);
            spawnSprite((level.actors[spriteIndex].posX - 40) + scrollSpeed, level.actors[spriteIndex].posY - 16, 48, (short) 71, (byte) scrollSpeed, (byte) 0, (byte) 12);
        }
        if (level.actors[spriteIndex].eventTimer > 30) {
            if (level.actors[spriteIndex].eventTimer % 20 == 0) {
                // Every 20 frames above eventTimer 30, a kind 74 appears on the player's row and
                // height. It is placed 20 frames of scrolling ahead of the player but no further
                // than 16 px inside the right edge, so scrollSpeed 6 puts it 120 px ahead.
                spawnSprite(Math.min((cameraX + GameConstants.SCREEN_WIDTH) - 16, level.actors[level.playerIndex].posX + (20 * scrollSpeed)), level.actors[level.playerIndex].posY, level.actors[level.playerIndex].offsetY, (short) 74, (byte) 0, (byte) 0, (byte) 0);
            }
            // Between eventTimer 65 and 40, every fifth value drops a kind 71 shot with speedZ -12
            // behind the actor, 16 px further back per step. Value 65 gives (80 - 65) / 5 = 3
            // steps, or 48 px, and 40 gives 8 steps, or 128 px.
            if (level.actors[spriteIndex].eventTimer <= 65 && level.actors[spriteIndex].eventTimer >= 40 && level.actors[spriteIndex].eventTimer % 5 == 0) {
                spawnSprite(level.actors[spriteIndex].posX - ((80 - level.actors[spriteIndex].eventTimer) / 5 << 4), level.actors[spriteIndex].posY + 16, level.actors[spriteIndex].posY + 15 - cameraY, (short) 71, (byte) scrollSpeed, (byte) 0, (byte) (-12));
            }
            // The same series runs from 16 px higher, three eventTimer values later: eventTimer 62
            // drops its shot 48 px behind, matching the first series at 65.
            if (level.actors[spriteIndex].eventTimer + 3 <= 65 && level.actors[spriteIndex].eventTimer + 3 >= 40 && (level.actors[spriteIndex].eventTimer + 3) % 5 == 0) {
                spawnSprite(level.actors[spriteIndex].posX - ((80 - (level.actors[spriteIndex].eventTimer + 3)) / 5 << 4), level.actors[spriteIndex].posY - 16, level.actors[spriteIndex].posY - 17 - cameraY, (short) 71, (byte) scrollSpeed, (byte) 0, (byte) (-12));
                return;
            }
            return;
        } else if (level.actors[spriteIndex].eventTimer == 30) {
            setSpriteState(spriteIndex, (byte) 2);
            return;
        } else if (level.actors[spriteIndex].eventTimer == 27) {
            spawnSprite(level.actors[spriteIndex].posX - 10, level.actors[spriteIndex].posY + 16, 40, (short) 72, (byte) scrollSpeed, (byte) 0, (byte) 0);
            spawnSprite(level.actors[spriteIndex].posX - 48, level.actors[spriteIndex].posY - 16, 40, (short) 72, (byte) scrollSpeed, (byte) 0, (byte) 0);
            return;
        } else if (level.actors[spriteIndex].eventTimer == 3) {
            setSpriteState(spriteIndex, (byte) 1);
            return;
        } else {
            return;
        }
    }
    
    // Projectiles use the 20 slots that follow the 20 effect slots.
    public void spawnSprite(int x, int y, int z, short kind, byte speedX, byte speedY, byte speedZ) {
        // Scans the projectile slots from the first for one whose state is 0 or less; when all 20
        // are busy the shot is dropped.
        int i = level.actorCount + 20;
        while (level.actors[i].state > 0) {
            i++;
            if (i == level.actorCount + 20 + 20) {
                return;
            }
        }
        // The kind is set before position and speeds, and state 2 comes last through
        // setSpriteState, which also picks animation 2.
        level.actors[i].setKind(kind);
        level.actors[i].posX = x;
        level.actors[i].posY = y;
        level.actors[i].offsetY = z;
        level.actors[i].speedX = speedX;
        level.actors[i].speedY = speedY;
        level.actors[i].speedZ = speedZ;
        setSpriteState(i, (byte) 2);
    }
    
    /**
     * Takes the first free one of the 20 effect slots, or does nothing when all are busy. The slot
     * keeps whatever kind it already had, and state 1 selects animation 1.
     */
    public void spawnEffect(int x, int y, int z) {
        int i = level.actorCount;
        while (level.actors[i].state > 0) {
            i++;
            if (i == level.actorCount + 20) {
                return;
            }
        }
        level.actors[i].posX = x;
        level.actors[i].posY = y;
        level.actors[i].offsetY = z;
        setSpriteState(i, (byte) 1);
    }
    
    /**
     * Returns the horizontal speed in pixels per frame for a shot kind: 12 for kinds 60 and 63, 16
     * for 61, 8 for kinds 70 to 73, and 0 for any other kind.
     */
    public byte shotSpeed(short kind) {
        int size = 0;
        switch (kind) {
            case 60:
                size = 12;
                break;
            case 61:
                size = 16;
                break;
            case 63:
                size = 12;
                break;
            case 70:
                size = 8;
                break;
            case 71:
                size = 8;
                break;
            case 72:
                size = 8;
                break;
            case 73:
                size = 8;
                break;
        }
        return (byte) size;
    }
    
    /**
     * Returns 1 when any tile scanned on the chosen edge has physical id 1, and 0 otherwise or for
     * a null rectangle. A collisionType outside 0 to 3 tests only the tile under the top-left
     * corner. shiftX and shiftY must match the level's tile size, so loadLevel has to run first.
     */
    public int tileCollision(int[] rect, int collisionType) {
        if (rect == null) {
            return 0;
        }
        // rect is {x, y, width, height}. endX and endY count the tiles it spans from the start of
        // its first tile: tileWidth 16, x 20, width 20 gives (40 - 16 + 15) >> 4 = 2 columns.
        // Each side scans one edge only: 0 the top row, 1 the last column, 2 the last row, 3 the
        // first column.
        int startX = 0;
        int startY = 0;
        int endX = 1;
        int endY = 1;
        byte hit = 0;
        if (collisionType == 0) {
            endX = (((rect[0] + rect[2]) - ((rect[0] >> shiftX) << shiftX)) + level.tileWidth) - 1 >> shiftX;
        } else if (collisionType == 1) {
            endX = (((rect[0] + rect[2]) - ((rect[0] >> shiftX) << shiftX)) + level.tileWidth) - 1 >> shiftX;
            endY = ((((rect[1] + rect[3]) - ((rect[1] >> shiftY) << shiftY)) + level.tileHeight) - 1) >> shiftY;
            startX = endX - 1;
        } else if (collisionType == 2) {
            endX = (((rect[0] + rect[2]) - ((rect[0] >> shiftX) << shiftX)) + level.tileWidth) - 1 >> shiftX;
            endY = ((((rect[1] + rect[3]) - ((rect[1] >> shiftY) << shiftY)) + level.tileHeight) - 1) >> shiftY;
            startY = endY - 1;
        } else if (collisionType == 3) {
            endY = ((((rect[1] + rect[3]) - ((rect[1] >> shiftY) << shiftY)) + level.tileHeight) - 1) >> shiftY;
        }
        for (int i = startX; i < endX; i++) {
            for (int j = startY; j < endY; j++) {
                // Tile coordinates are the start tile plus the scan offsets, so a rectangle at x
                // 20 with tileWidth 16 starts in column 1.
                int x = (rect[0] >> shiftX) + i;
                int y = (rect[1] >> shiftY) + j;
                if (level.getPhysicalId(x, y) == 1) {
                    hit |= 1;
                }
            }
        }
        return hit;
    }
    
    /**
     * Returns 1 when two {x, y, width, height} rectangles overlap: on each axis the distance
     * between centres must be less than half the summed sizes. Edges that only touch do not count:
     * {0, 0, 10, 10} and {10, 0, 10, 10} give distance 10, which is not below 10, so the result is
     * 0.
     */
    public byte rectsOverlap(int[] rect1, int[] rect2) {
        if (rect1 == null || rect2 == null) {
            return 0;
        }
        if (Math.abs(((rect1[0] + (rect1[2] >> 1)) - rect2[0]) - (rect2[2] >> 1)) < ((rect1[2] + rect2[2]) >> 1) && Math.abs(((rect1[1] + (rect1[3] >> 1)) - rect2[1]) - (rect2[3] >> 1)) < ((rect1[3] + rect2[3]) >> 1)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Rebuilds the visible list. Within a level, firstSprite and lastSprite only move forward,
     * stepping over playerIndex, and each scan stops at the first actor that fails its test. The
     * window is therefore exact only when level actors are stored by ascending posX. It keeps
     * actors from 64 px left of the camera to 64 px past the right edge.
     */
    public void updateVisible() {
        while (firstSprite < level.actorCount && level.actors[firstSprite].posX < cameraX - 64) {
            firstSprite++;
            if (firstSprite == level.playerIndex) {
                firstSprite++;
            }
            if (firstSprite == level.actorCount) {
                break;
            }
        }
        // lastSprite stops at actorCount - 1, so the window never reaches into the effect slots.
        while (level.actors[lastSprite].posX <= cameraX + GameConstants.SCREEN_WIDTH + 64) {
            lastSprite++;
            if (lastSprite == level.playerIndex) {
                lastSprite++;
            }
            if (lastSprite == level.actorCount) {
                lastSprite--;
                break;
            }
        }
        // The player always comes first, followed by active window actors and then active effect
        // and shot slots; sortVisible reorders the list afterwards.
        visibleCount = 0;
        visibleSprites[visibleCount] = level.playerIndex;
        visibleCount++;
        for (int i = firstSprite; i <= lastSprite; i++) {
            if (level.actors[i].state > 0) {
                visibleSprites[visibleCount] = i;
                visibleCount++;
            }
        }
        for (int i = level.actorCount; i < level.actorCount + 20 + 20; i++) {
            if (level.actors[i].state > 0) {
                visibleSprites[visibleCount] = i;
                visibleCount++;
            }
        }
    }
    
    /**
     * Orders the visible list with pairwise exchanges, since drawScene paints in list order and
     * later entries cover earlier ones. An actor lying wholly lower on screen goes after the
     * other: one with top 90 and one with bottom 70 are swapped so the second comes first. When
     * rows overlap, the higher offsetY goes later. At equal offsetY, layer 0 actors move earlier,
     * and among actors off layer 0 the one with the larger posX moves earlier.
     */
    public void sortVisible() {
        if (level.actors == null) {
            return;
        }
        for (int i = 0; i < visibleCount - 1; i++) {
            for (int j = i + 1; j < visibleCount; j++) {
                boolean swap = false;
                int halfHeightA = level.actors[visibleSprites[i]].getHeight() >> 1;
                int halfHeightB = level.actors[visibleSprites[j]].getHeight() >> 1;
                if (level.actors[visibleSprites[i]].posY - halfHeightA > level.actors[visibleSprites[j]].posY + halfHeightB) {
                    swap = true;
                } else if (level.actors[visibleSprites[i]].posY + halfHeightA <= level.actors[visibleSprites[j]].posY - halfHeightB) {
                    swap = false;
                } else if (level.actors[visibleSprites[i]].offsetY > level.actors[visibleSprites[j]].offsetY) {
                    swap = true;
                } else if (level.actors[visibleSprites[i]].offsetY == level.actors[visibleSprites[j]].offsetY) {
                    if (level.actors[visibleSprites[j]].layer == 0) {
                        swap = true;
                    } else if (level.actors[visibleSprites[i]].layer != 0 && level.actors[visibleSprites[i]].posX < level.actors[visibleSprites[j]].posX) {
                        swap = true;
                    }
                }
                if (swap) {
                    int temp = visibleSprites[i];
                    visibleSprites[i] = visibleSprites[j];
                    visibleSprites[j] = temp;
                }
            }
        }
    }
    
    GameCanvas canvas;
    
    public byte fadeTimer;
    
    public byte lives;
    
    public byte levelIndex;
    
    /**
     * -1 while idle; a positive value counts down once per playing frame, and 0 ends the level.
     */
    public byte levelEndTimer;
    
    public int levelHeight;
    
    /**
     * The requested state. lastState is the state whose entry step changeState last ran and is
     * what every dispatcher reads; values below 40 are handed back by tick.
     */
    private int state;
    
    private int lastState;
    
    private int cameraX;
    
    private int cameraY;
    
    private int scrollSpeed;
    
    /**
     * {x, y, width, height} of the view, with width and height fixed at the screen size.
     */
    private int[] cameraBounds;
    
    /**
     * Inclusive range of level actor indices that are updated, collided and drawn, kept around the
     * camera by updateVisible.
     */
    private int firstSprite;
    
    private int lastSprite;
    
    private int[] visibleSprites;
    
    private int visibleCount;
    
    /**
     * Index of the next level label for scrollCamera, or -1 after the last one.
     */
    private int commandIndex;
    
    /**
     * Held direction bits: 1 up, 2 right, 4 down, 8 left.
     */
    public byte keyFlags;
    
    /**
     * 0 for no automatic fire, 1 for continuous fire, 2 for one volley before returning to 0.
     */
    public byte fireMode;
    
    /**
     * Attack meter from 0 to 10; at 10, key 0 can start the full attack.
     */
    public byte energy;
    
    public boolean attacking;
    
    /**
     * Health taken from each window actor on every frame the full attack runs.
     */
    public int damage;
    
    /**
     * Kills counted toward the next energy point, reset on every third.
     */
    public byte bonusCounter;
    
    public boolean paused;
    
    SceneLoader level;
    
    /**
     * Log2 of tile width and height, 4 for 16 px and 5 for 32 px, used to convert between pixels
     * and tiles.
     */
    private int shiftX;
    
    private int shiftY;
    
    private int[] drawOrder;
    
    /**
     * Tile sheets, held only while loadLevel prerenders the background.
     */
    public Image[] tiles;
    
    /**
     * Off-screen image the scene is composed in before drawScene copies it to the screen.
     */
    private Image buffer;
    
    private Graphics bufferGraphics;
    
    /**
     * The first layer prerendered one layer width wide and screen-high, repeated horizontally by
     * drawScene.
     */
    private Image levelImage;
    
    short tileIndex;
    
    /**
     * Starts in state 40 with lastState -1, so the first changeState runs beginLevel, and
     * levelIndex -1 makes that first load begin at level 0. The off-screen buffer is made once
     * here at screen size.
     */
    public SceneView(GameCanvas owner) {
        canvas = owner;
        levelIndex = -1;
        lives = 3;
        levelHeight = 0;
        lastState = -1;
        state = 40;
        cameraBounds = new int[4];
        cameraBounds[2] = GameConstants.SCREEN_WIDTH;
        cameraBounds[3] = GameConstants.SCREEN_HEIGHT;
        buffer = Image.createImage(GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        bufferGraphics = buffer.getGraphics();
    }
    
    /**
     * Drops the level, images and lists so the garbage collector can reclaim them. loadLevel
     * rebuilds visibleSprites, drawOrder and levelImage, but cameraBounds and the buffer are only
     * made in the constructor.
     */
    public void release() {
        cameraBounds = null;
        visibleSprites = null;
        drawOrder = null;
        tiles = null;
        levelImage = null;
        if (level != null) {
            level.release();
            level = null;
        }
        bufferGraphics = null;
        buffer = null;
        System.gc();
    }
    
    /**
     * Runs the entry step for a newly requested state once and records it in lastState; nothing
     * happens while the request is unchanged. frameCounter restarts at 0 on every switch, which
     * also restarts the player's fire timing.
     */
    public void changeState() {
        if (state == lastState) {
            return;
        }
        GameCanvas.frameCounter = 0;
        switch (state) {
            case 40:
                beginLevel();
                break;
            case 41:
                onEnter();
                break;
            case 43:
                enterDead();
                break;
            case 44:
                enterComplete();
                break;
            case 45:
                enterFinished();
                break;
        }
        lastState = state;
    }
    
    /**
     * Advances the current state one frame. A state below 40, set by key 10 during play, is
     * returned as the result and the request is reset to 41, so lastState stays 41 and no entry
     * step runs on the way back. Otherwise the state's own result is returned: -1, or the value
     * finishGame gives.
     */
    public int tick() {
        int next = -1;
        switch (lastState) {
            case 40:
                next = tickFadeOut();
                break;
            case 41:
                next = updatePlaying();
                break;
            case 43:
                next = tickDying();
                break;
            case 44:
                next = tickComplete();
                break;
            case 45:
                next = finishGame();
                if (next == 41) {
                    state = next;
                    next = -1;
                    break;
                }
                break;
        }
        if (state < 40) {
            next = state;
            state = 41;
        }
        return next;
    }
    
    public void paint(Graphics g) {
        switch (lastState) {
            case 40:
                drawLoading(g);
                break;
            case 41:
                drawScene(g);
                break;
            case 43:
                drawDying(g);
                break;
            case 44:
                drawComplete(g);
                break;
            case 45:
                drawBlack(g);
                break;
        }
    }
    
    public void handleKeys() {
        switch (lastState) {
            case 40:
                onLoadingKeyPressed();
                break;
            case 41:
                keyPressed();
                break;
            case 43:
                onDyingKeyPressed();
                break;
            case 44:
                onCompleteKeyPressed();
                break;
            case 45:
                onFinishedKeyPressed();
                break;
        }
    }
    
    public void handleKeyRelease() {
        switch (lastState) {
            case 40:
                onLoadingKeyReleased();
                break;
            case 41:
                keyReleased();
                break;
            case 43:
                onDyingKeyReleased();
                break;
            case 44:
                onCompleteKeyReleased();
                break;
            case 45:
                onFinishedKeyReleased();
                break;
        }
    }
    
    public void onEnter() {
    }
    
    /**
     * Runs one playing frame; an unloaded level does nothing and returns -1.
     */
    private int updatePlaying() {
        if (!level.loaded) {
            return -1;
        }
        // Starts the first sound player once. soundState 1 records that it is playing, and the
        // entry steps of states 40, 43 and 44 rewind it and reset soundState to 0.
        if (canvas.soundOn && canvas.soundState != 1) {
            canvas.soundPlayers[0].play(true);
            canvas.soundState = 1;
        }
        // While the full-energy attack runs, each frame damages every active window actor with
        // health left and clears enemy shots (kinds 70-79). It stops when attackActor returns to
        // state 0. Kinds 5 and 6 start the 50-frame levelEndTimer instead of being removed.
        if (attacking) {
            level.attackActor.update();
            if (level.attackActor.state == 0) {
                attacking = false;
            } else {
                for (int i = firstSprite; i <= lastSprite; i++) {
                    if (level.actors[i].state > 0 && level.actors[i].health > 0) {
                        // With damage 50 per frame, an actor with health 120 falls to 0 or below
                        // on the third frame.
                        level.actors[i].health -= damage;
                        if (level.actors[i].health <= 0) {
                            if (level.actors[i].kind == 5 || level.actors[i].kind == 6) {
                                levelEndTimer = 50;
                            } else {
                                setSpriteState(i, (byte) 0);
                            }
                        }
                        spawnEffect(level.actors[i].posX, level.actors[i].posY + 1, level.actors[i].offsetY);
                    }
                }
                // Enemy shots alive at this point of each attack frame are removed.
                for (int i = level.actorCount + 20; i < level.actorCount + 20 + 20; i++) {
                    if (level.actors[i].state > 0 && level.actors[i].kind < 80 && level.actors[i].kind >= 70) {
                        setSpriteState(i, (byte) 0);
                    }
                }
            }
        }
        // The order matters: the camera moves first, so clamps, the crush test and the off-screen
        // test use this frame's view. Hits are resolved after all movement, and the visible list
        // is rebuilt and sorted last, ready for paint.
        scrollCamera();
        updateEffects();
        updateProjectiles();
        updatePlayer();
        updateEnemies();
        checkHits();
        updateVisible();
        sortVisible();
        // levelEndTimer -1 means idle. A positive value counts down once per frame (50 after a kind 5
        // or 6 defeat). At 0 the scene goes to the next level, or to state 44 after the last one.
        if (levelEndTimer > 0) {
            levelEndTimer--;
        } else if (levelEndTimer == 0) {
            // LEVEL_FILES decides the last level: with three files, levels 0 and 1 go on to
            // loading and level 2 ends in state 44.
            if (levelIndex < GameConstants.LEVEL_FILES.length - 1) {
                state = 40;
            } else {
                state = 44;
            }
        }
        return -1;
    }
    
    /**
     * Clears both the screen and the buffer to black. It then draws the background, the sorted
     * actors and the attack effect into the buffer and copies the buffer to the screen before
     * drawing the status bar.
     */
    public void drawScene(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        bufferGraphics.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        if (!level.loaded) {
            g.setColor(16777215);
            g.drawString("No Scene File", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        // The background strip is one layer width wide: with a width of 320 and cameraX 500 it is
        // drawn at -180 and ends at x 140, so a second copy starts at 140 to fill the rest.
        bufferGraphics.drawImage(levelImage, -(cameraX % (level.layerWidths[0] << shiftX)), -cameraY, Graphics.TOP | Graphics.LEFT);
        if ((level.layerWidths[0] << shiftX) - cameraX % (level.layerWidths[0] << shiftX) < GameConstants.SCREEN_WIDTH) {
            bufferGraphics.drawImage(levelImage, (level.layerWidths[0] << shiftX) - cameraX % (level.layerWidths[0] << shiftX), -cameraY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < visibleCount; i++) {
            level.actors[visibleSprites[i]].paint(bufferGraphics, cameraX, cameraY);
        }
        if (attacking) {
            level.attackActor.paint(bufferGraphics, 0, 0);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The status image sits along the bottom edge, and the clip is restored to the whole
        // screen before the bars are drawn.
        g.setClip(0, GameConstants.SCREEN_HEIGHT - canvas.etcImage.getHeight(), GameConstants.SCREEN_WIDTH, canvas.etcImage.getHeight());
        g.drawImage(canvas.etcImage, 0, GameConstants.SCREEN_HEIGHT - canvas.etcImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.setColor(1065056);
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        // The bars are covered from their right end. Each health point is 5 px of a 70 px bar and
        // each energy point 7 px of a 70 px bar, so health 10 covers the 20 px starting at x 86.
        g.fillRect(36 + (level.actors[level.playerIndex].health * 5), (GameConstants.SCREEN_HEIGHT - canvas.etcImage.getHeight()) + 6, (14 - level.actors[level.playerIndex].health) * 5, 3);
        g.fillRect(36 + (energy * 7), (GameConstants.SCREEN_HEIGHT - canvas.etcImage.getHeight()) + 19, (10 - energy) * 7, 3);
        g.setColor(16777215);
        g.drawString(String.valueOf(lives), 134, (GameConstants.SCREEN_HEIGHT - canvas.etcImage.getHeight()) + 4, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Handles a key press while playing. Keys 2, 6, 8 and 4 set keyFlags bits 1, 2, 4 and 8 and
     * are ignored in state 4. Key 0 spends a full energy meter to start the attack, key 5 asks for
     * one volley, key 7 toggles continuous fire, key 10 leaves the scene through state 3, and key
     * 12 jumps.
     */
    private void keyPressed() {
        switch (GameCanvas.keyValue) {
            case 0:
                if (level.actors[level.playerIndex].state < 4 && energy == 10) {
                    energy = 0;
                    attacking = true;
                    level.attackActor.state = 1;
                    level.attackActor.setAnimIndex(1);
                    break;
                }
                break;
            case 2:
                if (level.actors[level.playerIndex].state <= 3) {
                    keyFlags |= 1;
                    break;
                }
                break;
            case 4:
                if (level.actors[level.playerIndex].state <= 3) {
                    keyFlags |= 8;
                    break;
                }
                break;
            case 5:
                // Key 5 asks for a single volley while continuous fire is off.
                if (fireMode == 0) {
                    fireMode = 2;
                }
                break;
            case 6:
                if (level.actors[level.playerIndex].state <= 3) {
                    keyFlags |= 2;
                    break;
                }
                break;
            case 7:
                // Any nonzero fireMode, including a volley still waiting, is switched off.
                if (fireMode > 0) {
                    fireMode = 0;
                    break;
                } else {
                    fireMode = 1;
                    break;
                }
            case 8:
                if (level.actors[level.playerIndex].state <= 3) {
                    keyFlags |= 4;
                    break;
                }
                break;
            case 10:
                canvas.menuSelection = 1;
                state = 3;
                break;
            case 12:
                // Jumping needs state below 3 and speedZ 0, meaning not already airborne. Held
                // direction keys are dropped.
                if (level.actors[level.playerIndex].state < 3 && level.actors[level.playerIndex].speedZ == 0) {
                    keyFlags = 0;
                    setSpriteState(level.playerIndex, (byte) 3);
                    level.actors[level.playerIndex].speedZ = 15;
                    break;
                }
                break;
        }
    }
    
    private void keyReleased() {
        switch (GameCanvas.keyValue) {
            case 2:
                // -2, -9, -3 and -5 are the complements of bits 1, 8, 2 and 4, so releasing a key
                // clears only its own bit.
                keyFlags &= -2;
                break;
            case 4:
                keyFlags &= -9;
                break;
            case 6:
                keyFlags &= -3;
                break;
            case 8:
                keyFlags &= -5;
                break;
        }
    }
    
    /**
     * Entry step for state 40. Held keys are cleared so none carries into the fade. The first load
     * waits a single frame; later loads run 32 frames through tickFadeOut.
     */
    private void beginLevel() {
        if (canvas.soundOn) {
            canvas.soundPlayers[0].rewind();
            canvas.soundState = 0;
        }
        keyFlags = 0;
        if (levelIndex == -1) {
            fadeTimer = 1;
        } else {
            fadeTimer = 32;
        }
    }
    
    /**
     * The fade runs in three phases. From fadeTimer 32 it counts down to 1 while the old level
     * keeps moving, and at 0 levelIndex moves on. The next frame loads that level and sets -8, and
     * the timer then climbs until -1 starts play in state 41. On the first load fadeTimer is 1, so
     * it reaches 0 at once and the null level is never updated.
     */
    private int tickFadeOut() {
        if (fadeTimer > 0) {
            fadeTimer--;
            if (fadeTimer == 0) {
                levelIndex++;
            } else {
                scrollCamera();
                if (attacking) {
                    level.attackActor.update();
                }
                updateEffects();
                updateProjectiles();
                updatePlayer();
                level.actors[level.playerIndex].update();
            }
        } else if (fadeTimer == 0) {
            loadLevel(levelIndex);
            fadeTimer = -8;
        } else if (fadeTimer < 0) {
            fadeTimer++;
            if (fadeTimer == -1) {
                state = 41;
            }
        }
        return -1;
    }
    
    /**
     * Paints the fade. Above 8 it shows the scene with the centred top half of wordImage. From 8
     * to 1, black bars close in from top and bottom by 13 px a step, 104 px each at 1. At 0 it
     * shows a black screen with a line of text, and below 0 the new scene with bars opening, 104
     * px each at -8 and 13 px at -1.
     */
    private void drawLoading(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (fadeTimer > 8) {
            drawScene(g);
            g.setClip((GameConstants.SCREEN_WIDTH - canvas.wordImage.getWidth()) >> 1, (GameConstants.SCREEN_HEIGHT - canvas.wordImage.getHeight()) >> 1, canvas.wordImage.getWidth(), canvas.wordImage.getHeight() >> 1);
            g.drawImage(canvas.wordImage, (GameConstants.SCREEN_WIDTH - canvas.wordImage.getWidth()) >> 1, (GameConstants.SCREEN_HEIGHT - canvas.wordImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        } else if (fadeTimer >= 9 || fadeTimer <= 0) {
            if (fadeTimer == 0) {
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.setColor(16777215);
                g.drawString("Загрузка...", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (fadeTimer < 0) {
                drawScene(g);
                g.setColor(0);
                g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, 13 * (-fadeTimer));
                g.fillRect(0, GameConstants.SCREEN_HEIGHT - (13 * (-fadeTimer)), GameConstants.SCREEN_WIDTH, 13 * (-fadeTimer));
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, 13 * (9 - fadeTimer));
            g.fillRect(0, GameConstants.SCREEN_HEIGHT - (13 * (9 - fadeTimer)), GameConstants.SCREEN_WIDTH, 13 * (9 - fadeTimer));
        }
    }
    
    private void onLoadingKeyPressed() {
    }
    
    private void onLoadingKeyReleased() {
    }
    
    /**
     * Entry step for state 43: a 32-frame fade, with the music rewound.
     */
    private void enterDead() {
        fadeTimer = 32;
        if (canvas.soundOn) {
            canvas.soundPlayers[0].rewind();
            canvas.soundState = 0;
        }
    }
    
    /**
     * For 31 frames the world keeps moving without the player or hit checks; at 0 the scene moves
     * to state 45.
     */
    private int tickDying() {
        if (fadeTimer > 0) {
            fadeTimer--;
            if (fadeTimer == 0) {
                state = 45;
            } else {
                scrollCamera();
                if (attacking) {
                    level.attackActor.update();
                }
                updateEffects();
                updateProjectiles();
                updateEnemies();
                updateVisible();
                sortVisible();
            }
        }
        return -1;
    }
    
    /**
     * Bars close while fadeTimer goes from 8 to 0. Above 8, wordImage is placed with its bottom at
     * y 104 while the clip stays centred.
     */
    private void drawDying(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (fadeTimer > 8) {
            drawScene(g);
            g.setClip((GameConstants.SCREEN_WIDTH - canvas.wordImage.getWidth()) >> 1, (GameConstants.SCREEN_HEIGHT - canvas.wordImage.getHeight()) >> 1, canvas.wordImage.getWidth(), canvas.wordImage.getHeight() >> 1);
            g.drawImage(canvas.wordImage, (GameConstants.SCREEN_WIDTH - canvas.wordImage.getWidth()) >> 1, 104 - canvas.wordImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else if (fadeTimer < 9 && fadeTimer >= 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, 13 * (9 - fadeTimer));
            g.fillRect(0, GameConstants.SCREEN_HEIGHT - (13 * (9 - fadeTimer)), GameConstants.SCREEN_WIDTH, 13 * (9 - fadeTimer));
        }
    }
    
    private void onDyingKeyPressed() {
    }
    
    private void onDyingKeyReleased() {
    }
    
    /**
     * Entry step for state 44. Held keys are cleared, so the player only drifts with the scroll
     * while the fade runs.
     */
    private void enterComplete() {
        fadeTimer = 32;
        if (canvas.soundOn) {
            canvas.soundPlayers[0].rewind();
            canvas.soundState = 0;
        }
        keyFlags = 0;
    }
    
    /**
     * The player keeps moving with the scroll, but no enemy updates or hit checks run; at 0 the
     * scene moves to state 45.
     */
    private int tickComplete() {
        if (fadeTimer > 0) {
            fadeTimer--;
            if (fadeTimer == 0) {
                state = 45;
            } else {
                scrollCamera();
                if (attacking) {
                    level.attackActor.update();
                }
                updateEffects();
                updateProjectiles();
                updatePlayer();
                level.actors[level.playerIndex].update();
            }
        }
        return -1;
    }
    
    /**
     * Bars are drawn for fadeTimer 8 down to 1, while drawDying also draws them at 0.
     */
    private void drawComplete(Graphics g) {
        if (fadeTimer > 8) {
            drawScene(g);
            g.setClip((GameConstants.SCREEN_WIDTH - canvas.wordImage.getWidth()) >> 1, (GameConstants.SCREEN_HEIGHT - canvas.wordImage.getHeight()) >> 1, canvas.wordImage.getWidth(), canvas.wordImage.getHeight() >> 1);
            g.drawImage(canvas.wordImage, (GameConstants.SCREEN_WIDTH - canvas.wordImage.getWidth()) >> 1, (GameConstants.SCREEN_HEIGHT - canvas.wordImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        } else if (fadeTimer < 9 && fadeTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, 13 * (9 - fadeTimer));
            g.fillRect(0, GameConstants.SCREEN_HEIGHT - (13 * (9 - fadeTimer)), GameConstants.SCREEN_WIDTH, 13 * (9 - fadeTimer));
        }
    }
    
    private void onCompleteKeyPressed() {
    }
    
    private void onCompleteKeyReleased() {
    }
    
    private void enterFinished() {
    }
    
    /**
     * Ends the game: clears GameCanvas.gameStarted, releases everything and returns 3, which tick
     * hands back to its caller.
     */
    private int finishGame() {
        GameCanvas.gameStarted = false;
        release();
        canvas.menuSelection = 1;
        return 3;
    }
    
    private void drawBlack(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }
    
    private void onFinishedKeyPressed() {
    }
    
    private void onFinishedKeyReleased() {
    }
    
    /**
     * Replaces the level with the file at levelNum. When the loader reports the level as not
     * loaded, the method returns at once and the view keeps its old values, and drawScene shows a
     * message for that level.
     */
    public void loadLevel(int levelNum) {
        if (level != null) {
            level.release();
            level = null;
        }
        System.gc();
        level = new SceneLoader(GameConstants.LEVEL_FILES[levelNum]);
        if (!level.loaded) {
            return;
        }
        // A tile size other than 16 or 32 keeps the shift from the previous level.
        if (level.tileWidth == 16) {
            shiftX = 4;
        } else if (level.tileWidth == 32) {
            shiftX = 5;
        }
        if (level.tileHeight == 16) {
            shiftY = 4;
        } else if (level.tileHeight == 32) {
            shiftY = 5;
        }
        drawOrder = new int[level.layerCount];
        for (int i = 0; i < level.layerCount; i++) {
            drawOrder[i] = i;
        }
        if (tiles != null) {
            tiles = null;
        }
        System.gc();
        tiles = new Image[level.sheetCount];
        for (int i = 0; i < level.sheetCount; i++) {
            tiles[i] = canvas.imageLoader.loadImage(level.sheetNames[i]);
        }
        // The window starts at index 0, or at 1 when the player is actor 0, and updateVisible
        // below widens it for the starting camera.
        firstSprite = 0;
        lastSprite = 0;
        if (firstSprite == level.playerIndex) {
            firstSprite++;
        }
        if (lastSprite == level.playerIndex) {
            lastSprite++;
        }
        if (visibleSprites != null) {
            visibleSprites = null;
        }
        // Room for every level actor plus the 20 effect and 20 shot slots.
        visibleSprites = new int[level.actorCount + 20 + 20];
        // Per-level reset: no held keys or fire, a full energy meter, attack damage 50, the first
        // label, and levelEndTimer idle.
        keyFlags = 0;
        fireMode = 0;
        energy = 10;
        bonusCounter = 0;
        damage = 50;
        commandIndex = 0;
        levelEndTimer = -1;
        paused = false;
        if (level.actors == null || level.playerIndex == -1) {
            cameraBounds[0] = 0;
            cameraBounds[1] = 0;
            scrollSpeed = 6;
        } else {
            cameraX = 0;
            cameraY = 0;
            cameraBounds[0] = cameraX;
            cameraBounds[1] = cameraY;
            scrollSpeed = 6;
        }
        updateVisible();
        if (levelImage != null) {
            levelImage = null;
        }
        System.gc();
        // The strip is one layer width of tiles by screen height, with rows covering the screen
        // rounded up to whole tiles.
        levelImage = Image.createImage(level.layerWidths[0] << shiftX, GameConstants.SCREEN_HEIGHT);
        Graphics bg = levelImage.getGraphics();
        for (int col = 0; col < level.layerWidths[0]; col++) {
            int row = 0;
            while (row < (((GameConstants.SCREEN_HEIGHT + level.tileHeight) - 1) >> shiftY)) {
                this.tileIndex = level.getTile(0, col, row);
                if (this.tileIndex != -1) {
                    bg.setClip(col << shiftX, row << shiftY, level.tileWidth, level.tileHeight);
                    // A tile value is read as 16 bits: bits 12-15 pick the sheet, bits 0-3 the
                    // column and bits 4-9 the row inside it. The sheet is drawn shifted so that
                    // cell lands in the clipped cell. Value 4131 (sheet 1, column 3, row 2) at
                    // column 5, row 0 draws sheet 1 at tile (2, -2). Adding 65536 makes negative
                    // values count as their unsigned 16-bit form.
                    bg.drawImage(tiles[((this.tileIndex + 65536) >> 12) & 15], (col - (this.tileIndex & 15)) << shiftX, (row - ((this.tileIndex & 1008) >> 4)) << shiftY, Graphics.TOP | Graphics.LEFT);
                }
                row++;
            }
        }
        // The sheets are no longer needed once the strip is drawn.
        tiles = null;
    }
}
