// Stand-in for the game server (see README): the filter that accepts or refuses a client's address.
package com.smartfoxserver.bitswarm.core.security;

import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;

public interface IConnectionFilter
{
	void validateAndAddAddress(String address) throws RefusedAddressException;
}
