/*
 * Hands out stable notification ids per package from one shared instance. Each new package gets a
 * pair of ids: a base update id and the next integer as its progress id. Because the base advances
 * by two, pairs never overlap.
 */
package com.lenovo.lenovoabout.update;

import java.util.HashMap;

public class NotificationIdAllocator
{
 
    
    /**
     * Starting id, advanced by 2 for each new package, so the first package gets 7800/7801 and the
     * second 7802/7803.
     */
    int nextId = 7800;
    private static NotificationIdAllocator instance;
    HashMap<String, Integer> idsByPackage = new HashMap<String, Integer>();
    
    private NotificationIdAllocator()
        {

        }

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static NotificationIdAllocator getInstance()
        {
        if(instance == null)
            {
            instance = new NotificationIdAllocator();
            }
        return instance;
        }

    public int getUpdateId(String packageName)
        {
        Integer new_version_id = idsByPackage.get(packageName);
        if(new_version_id == null)
            {
            new_version_id = nextId;
            idsByPackage.put(packageName, new_version_id);
            nextId += 2;
            }
        return new_version_id;
        }

    /**
     * Registers the package the same way getUpdateId does if needed, so either method may be
     * called first and both agree on the base id.
     */
    public int getProgressId(String packageName)
        {
        Integer new_version_id = idsByPackage.get(packageName);
        if(new_version_id == null)
            {
            new_version_id = nextId;
            idsByPackage.put(packageName, new_version_id);
            nextId += 2;
            }
        return new_version_id + 1;
        }
}
