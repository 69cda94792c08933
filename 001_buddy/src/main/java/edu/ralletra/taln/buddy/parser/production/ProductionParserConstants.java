package edu.ralletra.taln.buddy.parser.production;

/** 
 * Token literal values and constants.
 */
public interface ProductionParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 8;
  /** RegularExpression Id. */
  int FORMAL_COMMENT = 9;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 10;
  /** RegularExpression Id. */
  int LS = 12;
  /** RegularExpression Id. */
  int RS = 13;
  /** RegularExpression Id. */
  int CD = 14;
  /** RegularExpression Id. */
  int CR = 15;
  /** RegularExpression Id. */
  int RCONTEXT = 16;
  /** RegularExpression Id. */
  int LPAREN = 17;
  /** RegularExpression Id. */
  int RPAREN = 18;
  /** RegularExpression Id. */
  int LBRACE = 19;
  /** RegularExpression Id. */
  int RBRACE = 20;
  /** RegularExpression Id. */
  int LSQBRACE = 21;
  /** RegularExpression Id. */
  int RSQBRACE = 22;
  /** RegularExpression Id. */
  int RARROW = 23;
  /** RegularExpression Id. */
  int LARROW = 24;
  /** RegularExpression Id. */
  int LT = 25;
  /** RegularExpression Id. */
  int EQ = 26;
  /** RegularExpression Id. */
  int GT = 27;
  /** RegularExpression Id. */
  int OR = 28;
  /** RegularExpression Id. */
  int NOT = 29;
  /** RegularExpression Id. */
  int AND = 30;
  /** RegularExpression Id. */
  int COLON = 31;
  /** RegularExpression Id. */
  int DOT = 32;
  /** RegularExpression Id. */
  int RDARROW = 33;
  /** RegularExpression Id. */
  int DDARROW = 34;
  /** RegularExpression Id. */
  int LDARROW = 35;
  /** RegularExpression Id. */
  int EXISTS = 36;
  /** RegularExpression Id. */
  int STRING = 37;
  /** RegularExpression Id. */
  int NUMBER = 38;
  /** RegularExpression Id. */
  int ID = 39;
  /** RegularExpression Id. */
  int VAR = 40;
  /** RegularExpression Id. */
  int STUFF_TO_IGNORE = 41;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 1;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 2;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "<token of kind 6>",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 11>",
    "\"leftside\"",
    "\"rightside\"",
    "\"conditions\"",
    "\"correspondence\"",
    "\"rc\"",
    "\"(\"",
    "\")\"",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\"]\"",
    "\"->\"",
    "\"<-\"",
    "\">\"",
    "\"=\"",
    "\"<\"",
    "\"|\"",
    "\"!\"",
    "\"&\"",
    "\":\"",
    "\".\"",
    "\"=>\"",
    "\"<=>\"",
    "\"<=\"",
    "\"exists\"",
    "<STRING>",
    "<NUMBER>",
    "<ID>",
    "<VAR>",
    "<STUFF_TO_IGNORE>",
  };

}
