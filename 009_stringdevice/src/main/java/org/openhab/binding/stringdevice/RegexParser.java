package org.openhab.binding.stringdevice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses configs of the form "identity;REGEXP(pattern)[;param;param...]". configIdentity must run
 * first, because it sets the pattern, params and template that parse and composeMessage use.
 */
public class RegexParser implements MessageParser{
	
	private Pattern regexp = null;
	private String[] params = null;
	
	private Pattern reregexp;
	private String template = null;
	
	private static final String REGEXP = "REGEXP(";
	
	public RegexParser()
	{
		// Matches one parenthesised group with no ')' inside it, so each regex capture group in
		// the template can be found and replaced.
		reregexp = Pattern.compile("\\([^\\)]+\\)");
	}
	
	@Override
	public String configIdentity(String data) 
	{
		String identity = null;
		
		int posSemi = data.indexOf(";"); 
		if (posSemi > 0)
		{
			// we have both an identity and a regex
			// determine the identity
			identity = data.substring(0, data.indexOf(";"));
			
			// Remove the identity from the residual
			String residual = data.substring(identity.length() + 1);
			
			// Starts at 1 because the '(' of "REGEXP(" is already open. For "REGEXP(a(\d+))" the
			// count reaches 0 at index 13, giving the pattern "a(\d+)".
			int brackets = 1;
			int lastBracket = 0;
			for (int i = REGEXP.length(); i < residual.length(); i++)
			{
				char ch = residual.charAt(i);
				if (ch == '(') brackets++;
				else if (ch == ')') brackets--;
				
				if (brackets == 0)
				{
					lastBracket = i;
					break;
				}
			}
			
			if (!residual.startsWith(REGEXP) || (lastBracket == 0))
			{
				throw new IllegalArgumentException("expected REGEXP(pattern) with balanced brackets after the identity");
			}
			
			// strip off the REGEXP text + the trailing )
			String pattern = residual.substring(REGEXP.length(), lastBracket);
			
			// This should be left with the pure regexp
			regexp = Pattern.compile(pattern);
			// now check to see if we have params or a template
			
			if (residual.length() > (lastBracket + 1) )
			{
				// parse the parameters
				// Strip out the REGEXP and the following separator
				residual = residual.substring(lastBracket + 2);
				
				// Tokenise at ;
				String[] chunks = residual.split(";");
				// Every token is a parameter, one as well as several.
				if (chunks.length > 0)
				{
					// Set the params array
					params = new String[chunks.length];
					
					for (int i = 0; i < params.length; i++)
					{
						params[i] = chunks[i];
					}
					
					// Set up the composition template
					template = new String(pattern);
					
					// Fill in the parameters
					for (int i = 0; i < params.length; i++)
					{
						// Each pass replaces the first group still left, so params fill groups
						// left to right. Pattern "(\w+):(\w+):(\d+)" with "a;b" gives "a:b:(\d+)".
						Matcher matcher = reregexp.matcher(template);
						if (matcher.find() && (i < params.length) )
						{
							template = matcher.replaceFirst(params[i]);
						}
					}
				}
			}
			else
			{
				// No parameters mean we're allowed any of these variables to come in
				// Thus the template becomes a set of wildcards
				template = new String(pattern);
			}
		}
		else
		{
			// No regex was given, the whole data is the identity and any message matches
			regexp = Pattern.compile(".+");
			identity = data;
		}
		
		return identity;
	}

	@Override
	public String parse(String message) 
	{
		String response = null;
		
		// The whole message must match, not just part of it.
		Matcher matcher = regexp.matcher(message);
		if (matcher.matches())
		{
			// matches the entire regular expression
			if (params != null)
			{
				matcher.reset();
				matcher.find();
				
				boolean foundParams = true;
				for (int i = 0; i < params.length; i++)
				{
					// Param i must equal group i+1. The value returned is the group after the last
					// param, so the pattern needs at least params.length+1 groups.
					if (!params[i].equals(matcher.group(i + 1)))
					{
						foundParams = false;
						break;
					}
				}				
				if (foundParams)
				{
					response = matcher.group(params.length + 1);
				}
			}
			else if (template != null)
			{
				// Find the first parameter; a pattern without groups gives the whole message
				response = (matcher.groupCount() > 0) ? matcher.group(1) : message;
			}
			else response = message;
		}
		return response;
	}

	@Override
	public String[] getParams() 
	{
		return null;
	}

	@Override
	public String composeMessage(String message) 
	{
		String composed = null;
		if (template == null)
		{
			composed = message;
		}
		else
		{
			// Replace the first remaining group of the template with the incoming message
			Matcher matcher = reregexp.matcher(template);
			
			// Quoted, so '$' and '\' in the message go out as they are.
			composed = matcher.replaceFirst(Matcher.quoteReplacement(message));
		}
		return composed;
	}

}
