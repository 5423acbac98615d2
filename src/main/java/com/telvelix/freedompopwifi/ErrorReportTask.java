/*
 * Posted by DatabaseHelper on the main thread after create or upgrade failures. It logs each
 * queued Throwable, asks the app's recovery manager to reset and then restart, and replaces the
 * owner's error list with an empty one so that a repeated run only clears the list.
 */
package com.telvelix.freedompopwifi;

import java.util.ArrayList;
import java.util.Iterator;

class ErrorReportTask implements Runnable
{
    final DatabaseHelper owner;
    
    ErrorReportTask(DatabaseHelper context)
    {
        this.owner = context;
    }
    
    
    
    @Override
    public void run()
    {
        try
        {
            if (this.owner.errors.size() > 0)
            {
                Iterator errorsIterator = this.owner.errors.iterator();
                while (errorsIterator.hasNext())
                {
                    Throwable ex = (Throwable)errorsIterator.next();
                    Log.error(ex);
                }
                
                this.owner.app.getRecoveryManager().reset();
                this.owner.app.getRecoveryManager().restart();
            }
            // Replaced even when it was already empty; if logging or recovery throws first, this
            // line is skipped and the old list stays.
            this.owner.errors = new ArrayList();
        }
        catch (Throwable e)
        {
            Log.error(e);
        }
    }
}
