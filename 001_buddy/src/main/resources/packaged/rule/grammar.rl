// The bundled grammar: carries every token of an SSynt graph over with its attributes and its
// dependency relations, so that the CoNLL columns come out filled from the input.

/** Copies every node. */
SSynt<=>SSynt copy_node
[
  leftside = [ ?X{} ]
  rightside = [ ?X{ <=> ?X } ]
]

/** Copies every attribute onto the copy of its node. */
SSynt<=>SSynt copy_attribute
[
  leftside = [ c:?X{ c:?a = ?v } ]
  rightside = [ rc:?X{ rc:<=> ?X  ?a = ?v } ]
]

/** Copies every relation between the copies of its ends. */
SSynt<=>SSynt copy_relation
[
  leftside = [ c:?G{ c:?r-> c:?D{} } ]
  rightside = [ rc:?G{ rc:<=> ?G  ?r-> rc:?D{ rc:<=> ?D } } ]
]
