// Stand-in for com.bradetec.ma.gui.util.SwingWorker of the management console: runs work on a
// thread of its own and then finishes on the event dispatch thread.
package com.bradetec.ma.gui.util;

import javax.swing.SwingUtilities;

/**
 * start runs construct on a new thread; its result is getValue, and finished then runs on the
 * event dispatch thread.
 */
public abstract class SwingWorker
{
    private Object m_value;
    private Thread m_thread;

    public abstract Object construct();

    public void finished()
    {
    }

    protected synchronized Object getValue()
    {
        return m_value;
    }

    private synchronized void setValue(Object value)
    {
        m_value = value;
    }

    public void start()
    {
        m_thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    setValue(construct());
                }
                finally
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            finished();
                        }
                    });
                }
            }
        });
        m_thread.start();
    }

    public void interrupt()
    {
        if (m_thread != null)
        {
            m_thread.interrupt();
        }
    }
}
