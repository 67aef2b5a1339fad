package corp.mesendzher
