package de.evlator.gong.model;

/**
 * The screens and menu actions of the navigation. Intents and preferences carry the ordinal, so
 * the order must stay stable.
 */
public enum KlackViewEnum
{
	klack,
	overview,
	highlights,
	sender,
	search,
	tvplaner,
	myklack,
	impressum,
	privacy,
	subscription,
	detail,
	mychannels,
	profile,
	startup,
	genres,
	alarm,
	contact,
	textscale,
	exit
}
