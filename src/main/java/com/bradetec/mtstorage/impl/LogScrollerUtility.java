package com.bradetec.mtstorage.impl;

import java.io.File;
import java.util.HashMap;

public final class LogScrollerUtility
{
    public static void main(String[] args) throws Exception
    {
        Logger logger = new Logger(null);

        // args[0] is the database directory. A missing argument throws
        // ArrayIndexOutOfBoundsException.
        logger.open(new File(args[0]), null, new HashMap());

        // This magic number is the cannonical beginning of all logs.
        // If virtual log files are always opened, then there is no danger
        // creating a reader here and storing it.
        LogReader reader = logger.getNewReader(LogPageHeader.HEADER_LENGTH);

        // There is no end check; the loop runs until getNext throws, typically at the end of the
        // log.
        while (true){
			INote note = reader.getNext();
			System.out.println("Page " + note.getPageNum() + " " + note);
        }
    }

}
