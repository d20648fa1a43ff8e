/*
 * Holds a buffer's state as an integer in an AtomicInteger, so each single get or set is atomic: 0
 * free, 1 filling, 2 ready, 3 emptying, 4 empty, 666 locked. The setters overwrite the state
 * unconditionally, with no check of the current state. When lockOnFree is true, setFree stores the
 * locked value instead of free.
 */
package dataSource;

import java.util.concurrent.atomic.AtomicInteger;

public class BufferStatus{

    private AtomicInteger atomicInteger = new AtomicInteger(0);
    private boolean lockOnFree = false;

    public boolean isFree(){
        return atomicInteger.get() == 0;
    }

    public boolean isFilling(){
        return atomicInteger.get() == 1;
    }

    public boolean isReady(){
        return atomicInteger.get() == 2;
    }

    public boolean isEmptying(){
        return atomicInteger.get() == 3;
    }

    public boolean isEmpty(){
        return atomicInteger.get() == 4;
    }

    public boolean isLocked(){
        return atomicInteger.get() == 666;
    }

    public void setFree(){
        if(lockOnFree){
            atomicInteger.set(666);

        }else{ atomicInteger.set(0); }

    }

    public void setFilling(){
        atomicInteger.set(1);
    }

    public void setReady(){
        atomicInteger.set(2);
    }

    public void setEmptying(){
        atomicInteger.set(3);
    }

    public void setEmpty(){
        atomicInteger.set(4);
    }

    public void setLocked(){
        atomicInteger.set(666);
    }

    public void setLockOnFree(boolean value){
        lockOnFree = value;
    }

    public boolean getLockOnFree(){
        return lockOnFree;
    }

}
