package com.selrario.cldc.channelplanner;

import com.selrario.cldc.util.SimpleDelimParser;

/**
 * VERY Simple record parser for barsep'd fields.
 */
class SimpleBarParser extends SimpleDelimParser
{	
	/**
	 * Constructor that instantiates the class with the supplied line.
	 * 
	 * @param line	input line of data
	 */
	public SimpleBarParser(String line)
	{
		// Fields in the line are delimited by the vertical bar character.
		super(line, '|');
	}
}
