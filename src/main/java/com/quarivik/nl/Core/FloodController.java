/*
 * Decides whether a new arrival is flooding by keeping a ten-second window of FloodControlUser
 * entries. Each check first drops entries older than 10 seconds and adds the new one. It then
 * counts entries with the same ip and with the same key, and either count above maxip marks a
 * flood.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.ServerObjects.FloodControlUser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FloodController {

    /**
     * Entries stay here, whether flagged or not, until they age past ten seconds.
     */
    private Set floodList = new HashSet();
    private Set removeList = new HashSet();
    /**
     * With the default 4, the fifth distinct entry from one ip within ten seconds makes the count
     * 5 and is reported as flooding.
     */
    private int maxip = 4;

    public FloodController() {
    }

    public boolean checkUserIsFlooding(FloodControlUser fcu) {
        boolean flood = false;
        // clean up list!
        removeOldUsers();

        floodList.add(fcu);
        // count ip's
        if (countIp(fcu) > maxip)
            flood = true;
        // count name's
        if (countName(fcu) > maxip)
            flood = true;

        return flood;
    }

    /**
     * Old entries are gathered in removeList and removed after the loop, since removing from
     * floodList while iterating it would throw ConcurrentModificationException.
     */
    public void removeOldUsers() {
        Iterator i = floodList.iterator();
        while (i.hasNext()) {
            FloodControlUser f = (FloodControlUser) i.next();
            // aging to 10 seconds :)
            if (f.getAgeInSeconds() > 10)
                removeList.add(f);

        }
        // remove them
        Iterator removeIterator = removeList.iterator();
        while (removeIterator.hasNext()) {
            FloodControlUser f = (FloodControlUser) removeIterator.next();
            floodList.remove(f);
        }
        removeList.clear();
    }

    private int countIp(FloodControlUser fcu) {
        int usercount = 0;
        Iterator i = floodList.iterator();
        while (i.hasNext()) {
            FloodControlUser f = (FloodControlUser) i.next();
            if (f.getIp().equals(fcu.getIp()))
                usercount += 1;
        }
        return usercount;
    }

    private int countName(FloodControlUser fcu) {
        int usercount = 0;
        Iterator i = floodList.iterator();
        while (i.hasNext()) {
            FloodControlUser f = (FloodControlUser) i.next();
            if (f.getKey().equals(fcu.getKey()))
                usercount += 1;
        }
        return usercount;
    }

    public void setMaxip(int newMaxip) {
        this.maxip = newMaxip;
    }

}
